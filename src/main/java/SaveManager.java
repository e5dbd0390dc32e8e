/*
 * Loads the state twice, first from the given stream and then, when the record store "p" holds a
 * record, from record 1, so the saved record overrides the defaults. saveProgress serializes
 * game's state into record 1, adding it on the first save; its failures are only printed. game
 * must be set before either call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the progress: the default block of "/l", then the record saved on the phone.
 */
public final class SaveManager
{
	public static GameCanvas game;

	public static final void loadFrom(DataInputStream in) throws Exception
	{
		game.loadState(in);
		RecordStore rs = RecordStore.openRecordStore("p", true);
		try
		{
			if (rs.getNumRecords() > 0)
			{
				game.loadState(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
			}
		}
		finally
		{
			// Closed even when reading fails; the exception still reaches the caller.
			rs.closeRecordStore();
		}
	}

	public static final void saveProgress()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			game.saveState(new DataOutputStream(bytes));
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("p", true);
			if (rs.getNumRecords() > 0)
			{
				rs.setRecord(1, data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
