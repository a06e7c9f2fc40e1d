/*
 * Entry point taking an ini path, a continuous-mode flag and an optional reset flag. Normal mode
 * starts 16 RecordCleaner threads, each with its own connections and its own share of the tables,
 * then waits for all of them. Reset mode uses a single runner to drop and truncate the tables,
 * then exits.
 */
package com.torronix.dbcleaner;

import java.util.ArrayList;
import java.util.List;

public class Main
{

    private static Integer NUMBER_THREADS = 16;
    public static void main( String[] args )
    {
        // With one or no arguments, args[1] would be missing, so the program stops here.
        if (args.length != 2 && args.length != 3) {
            System.err.println("Please provide the location of the .ini file. Exiting ...");
            return;
        }

        String iniFileLoc = args[0];
        // Any value other than a case-insensitive "true" selects one-shot mode.
        Boolean runCont = (args[1].toLowerCase().equals("true"));

        Boolean resetDb = false;

        if (args.length == 3) {
            resetDb = args[2].toLowerCase().equals("true");
        }


        if (!resetDb) {
            try {
                Config config = new Config(iniFileLoc);

                List<RecordCleaner> rcs = new ArrayList<>();

                for (int i = 0; i < NUMBER_THREADS; i++) {
                    rcs.add(new RecordCleaner(config, i, NUMBER_THREADS, runCont));
                    rcs.get(i).start();
                }

                for (int i = 0; i < NUMBER_THREADS; i++) {
                    rcs.get(i).join();
                }

            }
            catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }

            // Continuous runners return only after an interrupt or an error, so reaching this
            // point in that mode exits with status 1.
            if (runCont) {
                System.exit(1);
            }
            else {
                System.exit(0);
            }
        }
        else {

            try {
                Config config = new Config(iniFileLoc);

                RecordCleaner rc = new RecordCleaner(config, 0, 1, false);
                rc.resetDb();
                System.err.println("DB reset completed");


            }
            catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
            System.exit(0);
        }
    }
}
