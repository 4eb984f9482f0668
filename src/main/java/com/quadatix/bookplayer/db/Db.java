/*
 * Keeps the player's books, their files, listening sessions and key-value settings in one SQLite
 * file through a single JDBC connection. The constructor opens the file, creates missing tables
 * and indexes, and adds columns that older files lack, so every other method can assume the full
 * schema. Folder rows own ZikFile rows, which own PlaySession rows, and deletes cascade down that
 * chain. Every public method is synchronized on the instance, so calls use the connection one at a
 * time; inTransaction relies on this to switch auto-commit off and back without interference.
 */
package com.quadatix.bookplayer.db;

import com.quadatix.bookplayer.heatmaps.PlaySession;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite storage via plain JDBC; every listening session is kept as one row in PlaySession, see {@link PlaySession}.
 * The schema is created/completed automatically.
 */
public class Db implements AutoCloseable {

    /**
     * This one connection is used by every method and stays open until close.
     */
    private final Connection connection;

    public Db(Path file) {
        // A local copy of the handle is kept because the final field cannot be read in the catch
        // block, where it may not be assigned.
        Connection opened = null;
        try {
            connection = opened = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // SQLite enforces foreign keys, and so the ON DELETE CASCADE clauses below, only
                // when this is on for the connection; without it deleteFolder would leave file and
                // session rows behind.
                statement.execute("PRAGMA foreign_keys = ON");
                // With write-ahead logging, readers and the writer can work on the file at the
                // same time.
                statement.execute("PRAGMA journal_mode = WAL");
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS Folder (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            name TEXT, path TEXT,
                            position INTEGER NOT NULL DEFAULT 0,
                            duration REAL NOT NULL DEFAULT 0,
                            percentdone REAL NOT NULL DEFAULT 0,
                            iszipfile INTEGER NOT NULL DEFAULT 0,
                            finished INTEGER NOT NULL DEFAULT 0,
                            originalType TEXT, originalFile TEXT,
                            speed REAL NOT NULL DEFAULT 1.0,
                            timeListened INTEGER NOT NULL DEFAULT 0,
                            nbZikFile INTEGER NOT NULL DEFAULT 0,
                            date_added INTEGER NOT NULL DEFAULT 0,
                            lFirstAccess INTEGER,
                            lLastAccess INTEGER NOT NULL DEFAULT 0)""");
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS ZikFile (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            idFolder INTEGER NOT NULL REFERENCES Folder(id) ON DELETE CASCADE,
                            displayName TEXT, name TEXT, path TEXT, folderName TEXT,
                            position REAL NOT NULL DEFAULT 0,
                            duration REAL NOT NULL DEFAULT 0,
                            size REAL NOT NULL DEFAULT 0,
                            percentdone REAL NOT NULL DEFAULT 0,
                            iszipfile INTEGER NOT NULL DEFAULT 0,
                            finished INTEGER NOT NULL DEFAULT 0,
                            zeorder REAL NOT NULL DEFAULT 0,
                            date_added INTEGER NOT NULL DEFAULT 0,
                            lFirstAccess INTEGER, lLastAccess INTEGER,
                            timeListened INTEGER NOT NULL DEFAULT 0)""");
                // This index serves the per-book lookups on idFolder in getZikFiles, resetProgress
                // and the duration total.
                statement.execute("CREATE INDEX IF NOT EXISTS index_ZikFile_idFolder ON ZikFile(idFolder)");
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS PlaySession (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            zikFileId INTEGER NOT NULL REFERENCES ZikFile(id) ON DELETE CASCADE,
                            timestampStart INTEGER NOT NULL, timestampEnd INTEGER NOT NULL,
                            positionStart INTEGER NOT NULL, positionEnd INTEGER NOT NULL)""");
                // This index serves session lookups by file, including the join in
                // getSessionsForFolder.
                statement.execute("CREATE INDEX IF NOT EXISTS index_PlaySession_zikFileId ON PlaySession(zikFileId)");
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS Settings (key TEXT PRIMARY KEY, value TEXT)""");
            }
            // Base migrations (databases from a previous version)
            addColumnIfMissing("Folder", "cutIntro", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing("Folder", "cutEnd", "INTEGER NOT NULL DEFAULT 0");
            // The backfill runs only on the start that actually adds localCopy, so later values of
            // localCopy are never overwritten.
            if (addColumnIfMissing("Folder", "localCopy", "TEXT")) {
                try (Statement s = connection.createStatement()) {
                    // Zip books: the local copy is their own path
                    s.execute("UPDATE Folder SET localCopy = path WHERE iszipfile = 1");
                }
            }
        } catch (SQLException e) {
            // A file that is not a database fails after it was opened: its handle is closed here.
            try { if (opened != null) opened.close(); } catch (SQLException c) { e.addSuppressed(c); }
            throw new IllegalStateException("Cannot open the database " + file, e);
        }
    }

    /**
     * Returns true only when the column had to be added, which lets the caller run a one-time
     * backfill. The table, column and definition are joined into the SQL text as given.
     */
    private boolean addColumnIfMissing(String table, String column, String definition) throws SQLException {
        try (Statement s = connection.createStatement();
             ResultSet rs = s.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                // Names are compared ignoring case because SQLite column names are
                // case-insensitive.
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    return false; // already there
                }
            }
        }
        try (Statement s = connection.createStatement()) {
            s.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        LoggerStaticHelper.myLogI("Database: column " + table + "." + column + " added");
        return true;
    }

    // I. Settings (key-value)

    public synchronized String getSetting(String key) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT value FROM Settings WHERE key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null both when the key is absent and when its stored value is NULL.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void putSetting(String key, String value) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO Settings (key, value) VALUES (?, ?)")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // II. Books (folder table)

    public synchronized long insertFolder(Folder f) {
        String sql = "INSERT INTO Folder (name, path, position, duration, percentdone, iszipfile, finished, "
                + "originalType, originalFile, speed, timeListened, nbZikFile, date_added, lFirstAccess, lLastAccess, "
                + "cutIntro, cutEnd, localCopy) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bindFolder(ps, f);
            ps.executeUpdate();
            // The generated row id is written back into f, so the same object can then go to
            // updateFolder.
            f.id = generatedId(ps);
            return f.id;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void updateFolder(Folder f) {
        String sql = "UPDATE Folder SET name=?, path=?, position=?, duration=?, percentdone=?, iszipfile=?, "
                + "finished=?, originalType=?, originalFile=?, speed=?, timeListened=?, nbZikFile=?, date_added=?, "
                + "lFirstAccess=?, lLastAccess=?, cutIntro=?, cutEnd=?, localCopy=? WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindFolder(ps, f);
            // bindFolder fills parameters 1 to 18, so the id in the WHERE clause is parameter 19.
            ps.setLong(19, f.id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binds the 18 shared columns in the order of both insertFolder's column list and
     * updateFolder's SET list, so a new column must be added in all three places in the same
     * position.
     */
    private static void bindFolder(PreparedStatement ps, Folder f) throws SQLException {
        ps.setString(1, f.name);
        ps.setString(2, f.path);
        ps.setInt(3, f.position);
        ps.setDouble(4, f.duration);
        ps.setDouble(5, f.percentdone);
        ps.setBoolean(6, f.iszipfile);
        ps.setBoolean(7, f.finished);
        ps.setString(8, f.originalType);
        ps.setString(9, f.originalFile);
        ps.setDouble(10, f.speed);
        ps.setLong(11, f.timeListened);
        ps.setLong(12, f.nbZikFile);
        ps.setLong(13, f.date_added);
        ps.setObject(14, f.lFirstAccess); // null -> NULL
        // Folder.lLastAccess is NOT NULL, so it is bound as a plain long, unlike lFirstAccess.
        ps.setLong(15, f.lLastAccess);
        ps.setInt(16, f.cutIntro);
        ps.setInt(17, f.cutEnd);
        ps.setString(18, f.localCopy);
    }

    public synchronized List<Folder> getFolders() {
        // Lists the most recently accessed books first; ties fall back to the newest added, then
        // the highest id.
        return queryFolders("SELECT * FROM Folder ORDER BY lLastAccess DESC, date_added DESC, id DESC", null);
    }

    public synchronized Folder getFolder(long id) {
        // The id is passed as text through the single-parameter helper shared with the other
        // lookups.
        List<Folder> list = queryFolders("SELECT * FROM Folder WHERE id = ?", String.valueOf(id));
        // These lookups do not require a unique match; when several rows match, the first one
        // returned is used.
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized Folder findFolderByPath(String path) {
        List<Folder> list = queryFolders("SELECT * FROM Folder WHERE path = ?", path);
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized Folder findFolderByOriginalFile(String originalFile) {
        List<Folder> list = queryFolders("SELECT * FROM Folder WHERE originalFile = ?", originalFile);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Runs a query with at most one text parameter and maps every row to a Folder. A null arg
     * binds nothing, which getFolders needs because its SQL has no placeholder.
     */
    private List<Folder> queryFolders(String sql, String arg) {
        List<Folder> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            if (arg != null) {
                ps.setString(1, arg);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Folder f = new Folder();
                    f.id = rs.getLong("id");
                    f.name = rs.getString("name");
                    f.path = rs.getString("path");
                    f.position = rs.getInt("position");
                    f.duration = rs.getDouble("duration");
                    f.percentdone = rs.getDouble("percentdone");
                    f.iszipfile = rs.getBoolean("iszipfile");
                    f.finished = rs.getBoolean("finished");
                    f.originalType = rs.getString("originalType");
                    f.originalFile = rs.getString("originalFile");
                    f.speed = rs.getDouble("speed");
                    f.timeListened = rs.getLong("timeListened");
                    f.nbZikFile = rs.getLong("nbZikFile");
                    f.date_added = rs.getLong("date_added");
                    // lFirstAccess is nullable, so NULL stays null instead of becoming 0.
                    f.lFirstAccess = nullableLong(rs, "lFirstAccess");
                    f.lLastAccess = rs.getLong("lLastAccess");
                    f.cutIntro = rs.getInt("cutIntro");
                    f.cutEnd = rs.getInt("cutEnd");
                    f.localCopy = rs.getString("localCopy");
                    out.add(f);
                }
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the book; its files and their sessions are removed with it (ON DELETE CASCADE). */
    public synchronized void deleteFolder(long id) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM Folder WHERE id = ?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Resets the progress of a book, optionally including its listening history. */
    public synchronized void resetProgress(long folderId, boolean alsoHistory) {
        // The three steps commit together or not at all.
        inTransaction(() -> {
            try {
                if (alsoHistory) {
                    try (PreparedStatement ps = connection.prepareStatement(
                            "DELETE FROM PlaySession WHERE zikFileId IN (SELECT id FROM ZikFile WHERE idFolder = ?)")) {
                        ps.setLong(1, folderId);
                        ps.executeUpdate();
                    }
                }
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE ZikFile SET position=0, percentdone=0, finished=0, lFirstAccess=NULL, lLastAccess=NULL, timeListened=0 WHERE idFolder = ?")) {
                    ps.setLong(1, folderId);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE Folder SET position=0, percentdone=0, finished=0, timeListened=0, lFirstAccess=NULL, lLastAccess=0 WHERE id = ?")) {
                    ps.setLong(1, folderId);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    // III. ZikFile table

    public synchronized long insertZikFile(ZikFile z) {
        String sql = "INSERT INTO ZikFile (idFolder, displayName, name, path, folderName, position, duration, size, "
                + "percentdone, iszipfile, finished, zeorder, date_added, lFirstAccess, lLastAccess, timeListened) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, z.idFolder);
            ps.setString(2, z.displayName);
            ps.setString(3, z.name);
            ps.setString(4, z.path);
            ps.setString(5, z.folderName);
            ps.setDouble(6, z.position);
            ps.setDouble(7, z.duration);
            ps.setDouble(8, z.size);
            ps.setDouble(9, z.percentdone);
            ps.setBoolean(10, z.iszipfile);
            ps.setBoolean(11, z.finished);
            ps.setDouble(12, z.zeorder);
            ps.setLong(13, z.date_added);
            ps.setObject(14, z.lFirstAccess);
            // Both access times are nullable in ZikFile, so setObject stores a null as NULL.
            ps.setObject(15, z.lLastAccess);
            ps.setLong(16, z.timeListened);
            ps.executeUpdate();
            // Sets z.id, as insertFolder does, for later calls to updateZikFileProgress.
            z.id = generatedId(ps);
            return z.id;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void updateZikFileProgress(ZikFile z) {
        // Writes only the progress columns; name, path, duration and order keep their inserted
        // values.
        String sql = "UPDATE ZikFile SET position=?, percentdone=?, finished=?, lFirstAccess=?, lLastAccess=?, "
                + "timeListened=? WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setDouble(1, z.position);
            ps.setDouble(2, z.percentdone);
            ps.setBoolean(3, z.finished);
            ps.setObject(4, z.lFirstAccess);
            ps.setObject(5, z.lLastAccess);
            ps.setLong(6, z.timeListened);
            ps.setLong(7, z.id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Updates the path and folder name of a file. */
    public synchronized void updateZikFilePath(long zikFileId, String path, String folderName) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE ZikFile SET path=?, folderName=? WHERE id=?")) {
            ps.setString(1, path);
            ps.setString(2, folderName);
            ps.setLong(3, zikFileId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records a measured duration and updates the total duration of the book. */
    public synchronized void updateZikFileDuration(long zikFileId, long idFolder, double durationMs) {
        // The file update and the book total run as two separate statements, outside any
        // transaction.
        try (PreparedStatement ps = connection.prepareStatement("UPDATE ZikFile SET duration=? WHERE id=?")) {
            ps.setDouble(1, durationMs);
            ps.setLong(2, zikFileId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        // The book duration is only valid when all its files are measured: a file at 0 => book at 0 too.
        String sql = "UPDATE Folder SET duration = CASE WHEN "
                + "EXISTS (SELECT 1 FROM ZikFile WHERE idFolder=? AND duration<=0) THEN 0 "
                + "ELSE (SELECT COALESCE(SUM(duration),0) FROM ZikFile WHERE idFolder=?) END WHERE id=?";
        // For example, files at 1000, 2000 and 0 ms give the book 0; once the third is measured at
        // 500, the book becomes 3500. A book with no files gets 0 through COALESCE.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, idFolder);
            ps.setLong(2, idFolder);
            ps.setLong(3, idFolder);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized List<ZikFile> getZikFiles(long idFolder) {
        List<ZikFile> out = new ArrayList<>();
        // Files are sorted by zeorder, then name, then id, so the order stays stable when zeorder
        // values are equal.
        String sql = "SELECT * FROM ZikFile WHERE idFolder = ? ORDER BY zeorder, name, id";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, idFolder);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ZikFile z = new ZikFile();
                    z.id = rs.getLong("id");
                    z.idFolder = rs.getLong("idFolder");
                    z.displayName = rs.getString("displayName");
                    z.name = rs.getString("name");
                    z.path = rs.getString("path");
                    z.folderName = rs.getString("folderName");
                    z.position = rs.getDouble("position");
                    z.duration = rs.getDouble("duration");
                    z.size = rs.getDouble("size");
                    z.percentdone = rs.getDouble("percentdone");
                    z.iszipfile = rs.getBoolean("iszipfile");
                    z.finished = rs.getBoolean("finished");
                    z.zeorder = rs.getDouble("zeorder");
                    z.date_added = rs.getLong("date_added");
                    z.lFirstAccess = nullableLong(rs, "lFirstAccess");
                    // Unlike in Folder, lLastAccess can be NULL here, for example after
                    // resetProgress.
                    z.lLastAccess = nullableLong(rs, "lLastAccess");
                    z.timeListened = rs.getLong("timeListened");
                    out.add(z);
                }
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // IV. PlaySession table (listening history)

    /** Inserts (id = 0) or updates (end timestamp and end position) a listening session. */
    public synchronized void saveSession(PlaySession s) {
        try {
            // An id of 0 marks a session not yet stored. After the insert s.id holds the row id,
            // so the next save of the same object becomes an update.
            if (s.id == 0) {
                String sql = "INSERT INTO PlaySession (zikFileId, timestampStart, timestampEnd, positionStart, positionEnd) VALUES (?,?,?,?,?)";
                try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    ps.setLong(1, s.zikFileId);
                    ps.setLong(2, s.timestampStart);
                    ps.setLong(3, s.timestampEnd);
                    ps.setLong(4, s.positionStart);
                    ps.setLong(5, s.positionEnd);
                    ps.executeUpdate();
                    s.id = generatedId(ps);
                }
            } else {
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE PlaySession SET timestampEnd=?, positionEnd=? WHERE id=?")) {
                    ps.setLong(1, s.timestampEnd);
                    ps.setLong(2, s.positionEnd);
                    ps.setLong(3, s.id);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized List<PlaySession> getSessionsForFile(long zikFileId) {
        return querySessions("SELECT * FROM PlaySession WHERE zikFileId = ?", zikFileId);
    }

    public synchronized List<PlaySession> getSessionsForFolder(long idFolder) {
        // The join collects the sessions of every file of the book; with no ORDER BY, rows come in
        // whatever order SQLite returns.
        return querySessions("SELECT s.* FROM PlaySession s JOIN ZikFile z ON z.id = s.zikFileId WHERE z.idFolder = ?",
                idFolder);
    }

    private List<PlaySession> querySessions(String sql, long arg) {
        List<PlaySession> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PlaySession s = new PlaySession(rs.getLong("zikFileId"),
                            rs.getLong("timestampStart"), rs.getLong("timestampEnd"),
                            rs.getLong("positionStart"), rs.getLong("positionEnd"));
                    // The constructor takes the file id and the four time and position values; the
                    // row id is set afterwards.
                    s.id = rs.getLong("id");
                    out.add(s);
                }
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the work in a single transaction; it is rolled back if the work throws a runtime exception. */
    public synchronized void inTransaction(Runnable work) {
        try {
            // Turning auto-commit off starts the transaction. The instance lock keeps other
            // callers out meanwhile, and because the lock is reentrant, work may still call other
            // synchronized methods of this object.
            connection.setAutoCommit(false);
            try {
                work.run();
                connection.commit();
            } catch (RuntimeException e) {
                // Only runtime exceptions trigger the rollback, and the original exception is
                // rethrown after it.
                connection.rollback();
                throw e;
            } finally {
                // Auto-commit is restored even after a rollback, so later single-statement calls
                // again commit on their own.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // Utilities

    private static long generatedId(PreparedStatement ps) throws SQLException {
        // Reads the first column of the first generated-key row, which is the new row id.
        try (ResultSet rs = ps.getGeneratedKeys()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static Long nullableLong(ResultSet rs, String column) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what tells a stored 0 from NULL.
        long v = rs.getLong(column);
        return rs.wasNull() ? null : v;
    }

    @Override
    public synchronized void close() {
        try {
            // A failure to close is logged instead of thrown, so close never throws.
            connection.close();
        } catch (SQLException e) {
            LoggerStaticHelper.myLogEE(e, "Closing the database failed");
        }
    }
}
