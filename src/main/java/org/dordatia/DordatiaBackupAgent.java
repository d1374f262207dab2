/*
 * Saves and restores the file from AppCore.getBackupFile through Android key-value backup, as two
 * records. onBackup writes the file's modification time and then its whole content, and only does
 * so when the file exists. onRestore relies on that order: the time record decides whether the
 * content record that follows overwrites the local file or is skipped.
 */
package org.dordatia;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DordatiaBackupAgent extends BackupAgent {
    void writeBackup(BackupDataOutput data) throws IOException {
        File backup = AppCore.getBackupFile();
        // The whole file goes into one record, so its length is cast to int and read into a buffer
        // of that size.
        int size = (int) backup.length(); // write all the data as one record
        byte[] buffer = new byte[size];
        FileInputStream instream = new FileInputStream(backup);
        DataInputStream in = new DataInputStream(instream);
        in.read(buffer);
        in.close();
        long time = backup.lastModified();
        // Long.SIZE / Byte.SIZE is 64 / 8 = 8 bytes; ByteBuffer writes the time big-endian, which
        // matches getLong in onRestore.
        byte[] byteTime = ByteBuffer.allocate(Long.SIZE/Byte.SIZE).putLong(time).array();

        data.writeEntityHeader("ALL_DATA_BACKUP_TIME", byteTime.length);
        data.writeEntityData(byteTime, byteTime.length);

        data.writeEntityHeader("ALL_DATA_BACKUP", size);
        data.writeEntityData(buffer, size);
    }

    /**
     * Writes the modification time and the whole backup file as two records,
     * if the backup file exists.
     */
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) {
        Log.i("dordatia", "DordatiaBackupAgent.onBackup");
        File backup = AppCore.getBackupFile();
        if (backup.exists())
            try { writeBackup(data); } catch (IOException e) { Log.w("dordatia", "onBackup: " + e); } // If exists
	}

    /**
     * Restores the backup file unless the local file is at least as new as the backup.
     */
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
        Log.i("dordatia", "DordatiaBackupAgent.onRestore");
        boolean restore = false;
        int size;
        File backup = AppCore.getBackupFile();
		// Each header is followed by its data, which must be read or skipped before readNextHeader
		// moves on.
		while (data.readNextHeader()) {
			String key = data.getKey();
			size = data.getDataSize();

            if ("ALL_DATA_BACKUP_TIME".equals(key)) {
                byte[] byteTime = new byte[size];
                data.readEntityData(byteTime, 0, size);
                long receivedTime =  ByteBuffer.wrap(byteTime).getLong();
                // When the times are equal the local file is kept; a missing local file is always
                // restored.
                if (backup.exists() && backup.lastModified() >= receivedTime)
                    Log.i("dordatia", "DordatiaBackupAgent.onRestore: skipping, local file is newer");
                else
                    restore = true;
            }

			if ("ALL_DATA_BACKUP".equals(key) && restore) {
				byte[] buffer = new byte[size];
				data.readEntityData(buffer, 0, size);
                FileOutputStream outstream = new FileOutputStream(backup);
                DataOutputStream out = new DataOutputStream(outstream);
                out.write(buffer);
                out.close();
			} else if ("ALL_DATA_BACKUP".equals(key)) {
				data.skipEntityData(); // the next header follows the record's data
			}

		}
	}
}
