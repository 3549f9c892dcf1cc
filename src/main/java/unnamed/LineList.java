/*
 * Vector of strings with a prepend and a join that ends each line, the last included, with a
 * newline; an empty list joins to an empty string.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class LineList extends Vector {

	public void addFirst(String line) {
		super.insertElementAt(line, 0);
	}


	public String joinLines() {
		StringBuffer result = new StringBuffer();

		Enumeration elements = elements();

		while (elements.hasMoreElements()) {
			result.append((String) elements.nextElement());
			result.append("\n");
		}

		return result.toString();
	}
}
