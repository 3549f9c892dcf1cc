/*
 * Persists string-to-string tables in MIDP record stores, one store for settings and one for saved
 * chats, through a shared instance. Each table is kept whole in record 1 as an int count followed
 * by UTF key and value pairs. readStore creates the store and an empty record 1 when the store has
 * no records, while writeStore opens without creating and overwrites record 1, so a table must
 * have been loaded once before it can be saved. Load failures return an empty table, and save
 * failures are dropped without notice.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {

	private static RecordStorage instance=null;

	private RecordStorage(){}

	public static RecordStorage getInstance(){
		if (instance==null){
			instance=new RecordStorage();
		}
		return instance;
	}

	public Hashtable loadSettings(){
		try
		{
			return readStore("GmobiSettings");
		}
		catch (Exception e)
		{
			return new Hashtable();
		}
	}

	public void saveSettings(Hashtable settings){
		try
		{
			writeStore(settings,"GmobiSettings");
		}
		catch (Exception e)
		{
		}
	}

	public Hashtable loadChats(){
		try
		{
			return readStore("GmobiChats");
		}
		catch (Exception e)
		{
			return new Hashtable();
		}
	}

	public void saveChats(Hashtable settings){
		try
		{
			writeStore(settings,"GmobiChats");
		}
		catch (Exception e)
		{
		}
	}

	private static Hashtable readStore(final String storeName) throws IOException, RecordStoreException {
		Hashtable buffer = new Hashtable();
		RecordStore store = null;
		byte[] data = null;
		DataInputStream inStream = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// Adding an empty record makes record 1 exist for a later writeStore; this call itself
			// returns an empty table.
			if (store.getNumRecords() == 0) {
				store.addRecord(null, 0, 0);
			} else {
				// An empty record gives null data, which also leads to an empty table.
				data = store.getRecord(1);
				if (data != null) {
					ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
					inStream = new DataInputStream(byteStream);
					int length = inStream.readInt();
					// Reads exactly the count that writeStore wrote; a truncated record throws
					// EOFException, which loadSettings and loadChats turn into an empty table.
					while (length-- > 0) {
						String key = inStream.readUTF();
						String value = inStream.readUTF();
						buffer.put(key, value);
					}
				}
			}
		} finally {
			if (inStream != null) {
				try { inStream.close(); } catch (Exception eignore) {}
			}
			if (store != null) {
				try { store.closeRecordStore(); } catch (Exception eignore) {}
			}
		}
		return buffer;
	}

	private static void writeStore(Hashtable buffer, final String storeName) throws IOException, RecordStoreException {
		RecordStore store = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(byteStream);
		try {
			// Encodes the whole table in memory before the store is opened, so an encoding error
			// leaves the stored record unchanged.
			outStream.writeInt(buffer.size());
			Enumeration keys = buffer.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) buffer.get(key);
				outStream.writeUTF(key);
				outStream.writeUTF(value);
			}
			byte[] data = byteStream.toByteArray();
			// Passing false means a missing store throws here rather than being created.
			store = RecordStore.openRecordStore(storeName, false);
			store.setRecord(1, data, 0, data.length);
		} finally {
			try { outStream.close(); } catch (Exception eignore) {}
			if (store != null) {
				try { store.closeRecordStore(); } catch (Exception eignore) {}
			}
		}
	}

}
