import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Manages all persistent data: text strings, options, and save game.
 *
 * This class centralizes:
 * - Language localization (loading strings from TXT assets)
 * - Persistent options storage (sound, vibration, language)
 * - Game progress saving/loading
 *
 * Strings are read byte by byte from the text files and split by newline characters.
 * A special "^" terminator marks the end of each string file.
 */
public class GameStorage {

    // ─── Fields ──────────────────────────────────────────────────────────

    /** Localized string table (42 strings) */
    public String[] texts;

    /** Current language (0=EN, 1=IT, 2=FR, 3=SP, 4=GE) */
    public int language;

    /** Sound enabled flag */
    public boolean soundOn;

    /** Vibration enabled flag */
    public boolean vibrationOn;

    /** Saved progress - level */
    public byte saveLevel;

    /** Saved progress - lives */
    public byte saveLives;

    /** Internal: current reading offset in string buffer */
    public int textOffset = 0;

    // ─── Constructor ────────────────────────────────────────────────────

    public GameStorage() {
        // Sized for exactly the 42 lines loadStrings parses; the two counts must change together.
        texts = new String[42];
    }

    // ─── Public Methods ─────────────────────────────────────────────────

    /**
     * Loads all persistent data (options and saved progress).
     * If no options are stored, defaults are used.
     */
    public void load() {
        // 1. Load options from RecordStore
        if (!loadOptions()) {
            // No saved options: use defaults
            this.language = 0;
            // Defaults apply whenever loadOptions returns false: the store is absent, or opening
            // or reading it failed before its flag was set.
            this.soundOn = true;
            this.vibrationOn = true;
        }

        // 2. Load localized strings based on current language
        loadStrings();

        // 3. Load saved game progress from RecordStore
        if (!loadSaveGame()) {
            // No saved game: initialize fresh progress
            this.saveLevel = 0;
            this.saveLives = 0;
        }
    }

    /**
     * Loads localized strings from the current language's TXT file.
     *
     * File structure:
     * - Line by line, one byte per character
     * - Special character ^ marks end of file
     *
     * Loads 42 strings sequentially by newline delimiters.
     */
    public void loadStrings() {
        String raw = "";
        // Resets the parse position so readLine starts at the first line of the newly read file.
        textOffset = 0;

        try {
            // A language outside 0-4 leaves this null; the read then throws inside the try, raw
            // stays empty and all 42 strings become "".
            DataInputStream in = null;

            // Load correct language file
            if( language == 0 ) {
                in = new DataInputStream(
                        getClass().getResourceAsStream( "/s_en.txt" ) );
            } else if( language == 1 ) {
                in = new DataInputStream(
                        getClass().getResourceAsStream( "/s_it.txt" ) );
            } else if( language == 2 ) {
                in = new DataInputStream(
                        getClass().getResourceAsStream( "/s_fr.txt" ) );
            } else if( language == 3 ) {
                in = new DataInputStream(
                        getClass().getResourceAsStream( "/s_sp.txt" ) );
            } else if( language == 4 ) {
                in = new DataInputStream(
                        getClass().getResourceAsStream( "/s_ge.txt" ) );
            }

            // Read entire file until terminator (^)
            char ch = (char) in.readUnsignedByte();
            // Each byte becomes one char, so the files are read as single-byte text. The '^' is
            // not kept. Without it the read ends at end of file with an EOFException, and the text
            // read so far is still parsed.
            while( ch != '^' ) {
                raw = raw + ch;
                ch = (char) in.readUnsignedByte();
            }
            in.close();
            in = null;
        } catch( Exception ex ) {
            ex.printStackTrace();
        }

        // Parse into 42 strings
        for( int i = 0; i < 42; i++ ) {
            // Line i of the file becomes texts[i]; lines past the end of the file come back as "".
            texts[ i ] = readLine( raw );
        }

    }

    /**
     * Reads the next line from the string buffer.
     *
     * Extracts characters until a newline character is found.
     * Drops the last character before the newline (the line ending's carriage return).
     * Advances internal offset for next call.
     *
     * @param s Source string buffer
     * @return Extracted line, or empty string on error
     */
    public String readLine( String s ) {
        String line = "";

        try {
            int i = textOffset;

            // Read character by character until newline
            while( true ) {
                // Reading past the end throws StringIndexOutOfBoundsException. The catch returns
                // "" and leaves textOffset unchanged, so every later call also returns "".
                char ch = s.charAt( i );
                if( ch == '\n' ) {
                    break;
                }
                line = line + ch;
                i++;
            }

            // Advance offset past this line
            textOffset = i + 1;

            // Remove the last character and return
            return line.substring( 0, line.length() - 1 );
        } catch( Exception ex ) {
            // End of string reached
            return "";
        }
    }

    /**
     * Saves current game options to RecordStore (persistent storage).
     *
     * Writes three integers:
     * - soundOn (1/0)
     * - vibrationOn (1/0)
     * - language
     *
     * Deletes previous record before saving new one.
     */
    public void saveOptions() {
        try {
            RecordStore rs =
                    RecordStore.openRecordStore( "OptionsDrow", true );

            // Delete old options record if exists
            if( rs.getNumRecords() > 0 ) {
                // The store is kept at one record. The last one added has ID getNextRecordID() -
                // 1, and deleting it before adding keeps that ID rule valid for loadOptions.
                rs.deleteRecord( rs.getNextRecordID() - 1 );
            }

            // Write new options to byte array
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( buffer );

            try {
                // Write sound option
                if( soundOn ) {
                    // Each value is a 4-byte int, so the record is 12 bytes: sound, vibration,
                    // language, the order loadOptions reads.
                    dos.writeInt( 1 );
                } else {
                    dos.writeInt( 0 );
                }

                // Write vibration option
                if( vibrationOn ) {
                    dos.writeInt( 1 );
                } else {
                    dos.writeInt( 0 );
                }

                // Write language
                dos.writeInt( language );
            } catch( IOException ex ) {
            }

            // Save to RecordStore
            byte[] bytes = buffer.toByteArray();
            // The old record is already gone. If adding fails, the store is empty, getRecord in
            // loadOptions throws and the defaults are used.
            rs.addRecord( bytes, 0, bytes.length );

            // Cleanup
            rs.closeRecordStore();
            rs = null;
            dos.close();
            dos = null;
            buffer.close();
            buffer = null;
        } catch( RecordStoreException ex ) {
        } catch( Exception ex ) {
        }
    }

    /**
     * Loads options from RecordStore (persistent storage).
     *
     * Reads three integers saved by saveOptions().
     *
     * @return true if options were found and loaded, false if not found
     */
    public boolean loadOptions() {
        boolean loaded = false;

        try {
            RecordStore rs =
                    RecordStore.openRecordStore( "OptionsDrow", false );

            // Read options record
            int id = rs.getNextRecordID() - 1;
            ByteArrayInputStream buffer =
                    new ByteArrayInputStream( rs.getRecord( id ) );
            DataInputStream dis = new DataInputStream( buffer );

            try {
                // Read sound option
                if( dis.readInt() == 1 ) {
                    // Any value other than 1 counts as off.
                    soundOn = true;
                } else {
                    soundOn = false;
                }

                // Read vibration option
                if( dis.readInt() == 1 ) {
                    vibrationOn = true;
                } else {
                    vibrationOn = false;
                }

                // Read language
                language = dis.readInt();
            } catch( IOException ex ) {
            }

            // Cleanup
            rs.closeRecordStore();
            rs = null;
            // Set even if a readInt failed above, so fields not yet read keep their previous
            // values.
            loaded = true;
            dis.close();
            dis = null;
            buffer.close();
            buffer = null;
        } catch( RecordStoreNotFoundException ex ) {
            loaded = false;
        } catch( RecordStoreException ex ) {
        } catch( Exception ex ) {
        }

        return loaded;
    }

    /**
     * Checks if options are already saved in RecordStore.
     *
     * @return true if options file exists, false otherwise
     */
    public boolean optionsExist() {
        boolean exists = false;

        try {
            // Opening without create throws RecordStoreNotFoundException when absent, so checking
            // never creates the store. Other store errors also give false.
            RecordStore rs =
                    RecordStore.openRecordStore( "OptionsDrow", false );
            rs.closeRecordStore();
            exists = true;
        } catch( RecordStoreNotFoundException ex ) {
            exists = false;
        } catch( RecordStoreException ex ) {
        }

        return exists;
    }

    /**
     * Loads saved game progress from RecordStore.
     *
     * Reads two bytes: saveLevel and saveLives.
     *
     * @return true if saved game was found and loaded, false otherwise
     */
    public boolean loadSaveGame() {
        boolean loaded = false;

        try {
            RecordStore rs =
                    RecordStore.openRecordStore( "SaveGameDrow", false );

            // Read saved game record
            int id = rs.getNextRecordID() - 1;
            ByteArrayInputStream buffer =
                    new ByteArrayInputStream( rs.getRecord( id ) );
            DataInputStream dis = new DataInputStream( buffer );

            try {
                // Two signed bytes, level then lives, the order saveGame writes.
                saveLevel = dis.readByte();
                saveLives = dis.readByte();
            } catch( IOException ex ) {
            }

            // Cleanup
            rs.closeRecordStore();
            rs = null;
            loaded = true;
            dis.close();
            dis = null;
            buffer.close();
            buffer = null;
        } catch( RecordStoreNotFoundException ex ) {
            loaded = false;
        } catch( RecordStoreException ex ) {
        } catch( Exception ex ) {
        }

        return loaded;
    }

    /**
     * Saves game progress to RecordStore.
     *
     * Persists current level and lives for future resuming.
     * Deletes previous save before writing new one.
     *
     * @param level Current level
     * @param lives Current lives
     */
    public void saveGame( int level, int lives ) {
        try {
            RecordStore rs =
                    RecordStore.openRecordStore( "SaveGameDrow", true );

            // Delete old save if exists
            if( rs.getNumRecords() > 0 ) {
                rs.deleteRecord( rs.getNextRecordID() - 1 );
            }

            // Write new save to byte array
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( buffer );

            try {
                // Only the low 8 bits are kept, so level 200 reads back as -56.
                dos.writeByte( (byte) level );
                dos.writeByte( (byte) lives );
            } catch( IOException ex ) {
            }

            // Save to RecordStore
            byte[] bytes = buffer.toByteArray();
            rs.addRecord( bytes, 0, bytes.length );

            // Cleanup
            rs.closeRecordStore();
            rs = null;
            dos.close();
            dos = null;
            buffer.close();
            buffer = null;
        } catch( RecordStoreException ex ) {
        } catch( Exception ex ) {
        }
    }
}
