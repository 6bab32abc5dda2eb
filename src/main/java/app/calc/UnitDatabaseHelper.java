package app.calc;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrevan.ucplite.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Database-helper class that copies the bundled units database into place on first use.
 */
public final class UnitDatabaseHelper extends SQLiteOpenHelper {

    public final Context context;

    public UnitDatabaseHelper(final Context context) {
        // Version 1 with empty onCreate and onUpgrade, so the schema comes only from the copied
        // file.
        super(context, context.getResources().getString(R.string.db_name), null, 1);
        this.context = context;

        // copy the database from our resources directory if it doesn't exist already
        if (!context.getDatabasePath(context.getResources().getString(R.string.db_name)).exists()
                && !(new File(context.getResources().getString(R.string.db_path_legacy)
                + context.getResources().getString(R.string.db_name))).exists()) {
            // Copying runs only when neither the current path nor the legacy path has the file, so
            // an existing file is never overwritten. The flags are appended to any error text
            // without separators, e.g. "truetruefalse".
            boolean created = true;
            boolean exists = true;
            boolean success = true;

            try {
                // get the database file object
                final File outFile = context.getDatabasePath(
                        context.getResources().getString(R.string.db_name));

                // first we make sure the parent of the databases directory exists,
                // otherwise we create it.
                final File dbParent = outFile.getParentFile();
                File dataParent = null;
                if (dbParent != null) {
                    dataParent = dbParent.getParentFile();
                }

                if (dataParent != null) {
                    if (!dataParent.exists()) {
                        // mkdir creates one level only; a failure is recorded in created and
                        // surfaces when the output stream is opened.
                        created = dataParent.mkdir();
                    } else {
                        created = true;
                    }
                } else {
                    created = true;
                }

                // next step is to make sure the databases directory itself exists.
                if (dbParent != null) {
                    if (!dbParent.exists()) {
                        // Same single-level creation for the databases directory, recorded in
                        // exists.
                        exists = dbParent.mkdir();
                    } else {
                        exists = true;
                    }
                } else {
                    exists = true;
                }

                // open our resource-stream
                final InputStream input = context.getResources().openRawResource(R.raw.units);

                // and setup the output file-stream
                String dbPath = outFile.getAbsolutePath();
                // Throws FileNotFoundException if the directory could not be created; it is caught
                // below.
                final OutputStream output = new FileOutputStream(dbPath);

                // copy the resource into the database file; success stays false
                // when a write fails.
                final byte[] buffer = new byte[4096];
                int length;

                // read returns -1 at the end; an empty resource gives an empty file with success
                // still true.
                while ((length = input.read(buffer)) > 0) {
                    // success is false only while a write is in progress, so a failing write
                    // reports false and a failing read reports true.
                    success = false;
                    output.write(buffer, 0, length);
                    success = true;
                }

                // finally flush and close our streams.
                output.flush();
                output.close();
                input.close();
            // catch any exceptions and report them as failures.
            } catch (final FileNotFoundException e) {
                // Error is not an Exception, so catch (Exception) blocks do not catch it.
                throw new Error("File not found " + e.getMessage() + created + exists
                        + success);
            } catch (final IOException e) {
                throw new Error("Error copying database " + e.getMessage() + created
                        + exists + success);
            } catch (final Resources.NotFoundException e2) {
                // Resources.NotFoundException is a RuntimeException thrown by openRawResource.
                throw new Error("Resource not found " + e2.getMessage() + created
                        + exists + success);
            }
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
}
