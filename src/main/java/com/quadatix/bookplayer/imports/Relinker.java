package com.quadatix.bookplayer.imports;

import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * When a book's files no longer exist where they point, finds where they went and repoints them.
 */
public final class Relinker
{
    /** Limits of the directory walk and of the sibling scan. */
    private static final int MAX_DEPTH = 8;
    /**
     * Only the first 300 entries listed from the parent are tried, in listing order.
     */
    private static final int MAX_SIBLINGS = 300;

    /**
     * What relinking a book to the chosen path would do. Built only from files found, so
     * applying it cannot invent a link to a file that does not exist.
     */
    public record Plan(Folder book,
                       Path oldRoot,
                       Path newRoot,
                       Map<ZikFile, Path> moves,
                       int missingBefore,
                       int stillMissing)
    {
        public int found()
        {
            return this.moves.size();
        }

        public boolean complete()
        {
            return (this.stillMissing == 0) && !this.moves.isEmpty();
        }
    }

    private Relinker()
    {
    }

    /**
     * The tracks whose file must be (re)found: those that do not exist, except the ones under the
     * books directory.
     */
    public static List<ZikFile> missing(final List<ZikFile> pTracks, final Path pBooks)
    {
        final Path lBooks = pBooks.toAbsolutePath().normalize();
        final List<ZikFile> lMissing = new ArrayList<>();
        for (final ZikFile lTrack : pTracks) {
            final Path lPath = Path.of(lTrack.path);
            // Tracks under pBooks never count as missing, even when their file is absent.
            if (Files.exists(lPath) || (lPath.toAbsolutePath().normalize().startsWith(lBooks)))
                continue;
            lMissing.add(lTrack);
        }
        return lMissing;
    }

    /**
     * The previous location of the book, which relinking any one of its tracks shares: the
     * folder for a directory book, the file itself for a book made of a single file.
     */
    public static Path oldRoot(final Folder pBook)
    {
        return Path.of(pBook.path);
    }

    /**
     * What relinking the book to {@code pNewLocation} would do. Each missing file is looked for
     * at its old path re-rooted onto the new location, then by name anywhere under it; a chosen
     * file takes the place of a single missing track.
     */
    public static Plan plan(final Folder pBook, final List<ZikFile> pTracks, final Path pNewLocation, final Path pBooks)
    {
        final List<ZikFile> lMissing = missing(pTracks, pBooks);
        final Path lOldRoot = oldRoot(pBook);
        final Map<ZikFile, Path> lMoves = new LinkedHashMap<>();
        // Built lazily: it walks the whole directory.
        Map<String, List<Path>> lByName = null;
        // A chosen file with zero or several missing tracks gives empty moves, so the plan is not
        // complete.
        if (Files.isRegularFile(pNewLocation)) {
            // The chosen location is a file: it can only replace a single missing track.
            if (lMissing.size() == 1)
                lMoves.put(lMissing.get(0), pNewLocation);
            return new Plan(pBook, lOldRoot, pNewLocation, lMoves, lMissing.size(), lMissing.size() - lMoves.size());
        }
        for (final ZikFile lTrack : lMissing) {
            final Path lOld = Path.of(lTrack.path);
            Path lFound = null;
            // A track whose path is the root itself, a single-file book, cannot be re-rooted and
            // goes to the name search.
            if (lOld.startsWith(lOldRoot) && !lOld.equals(lOldRoot)) {
                // Old root /a/Book, track /a/Book/CD1/01.mp3 and new location /b/Book give
                // /b/Book/CD1/01.mp3.
                final Path lCandidate = pNewLocation.resolve(lOldRoot.relativize(lOld).toString());
                if (Files.isRegularFile(lCandidate))
                    lFound = lCandidate;
            }
            if (lFound == null) {
                if (lByName == null)
                    lByName = index(pNewLocation);
                // Names are compared case-insensitively through key.
                final List<Path> lSameName = lByName.getOrDefault(key(lOld.getFileName().toString()), List.of());
                if (lSameName.size() == 1)
                    lFound = lSameName.get(0);
                else if (lSameName.size() > 1) {
                    // Ambiguous names are told apart by their parent folder.
                    final String lParent = lOld.getParent() == null ? "" : lOld.getParent().getFileName().toString();
                    // If no candidate has the same parent name, the track stays unresolved rather
                    // than taking an arbitrary one.
                    lFound = lSameName.stream()
                            .filter(pCandidate -> (pCandidate.getParent() != null)
                                    && pCandidate.getParent().getFileName().toString().equalsIgnoreCase(lParent))
                            .findFirst().orElse(null);
                }
            }
            // A file already claimed by an earlier track is not reused; the later track stays
            // missing.
            if ((lFound != null) && !lMoves.containsValue(lFound))
                lMoves.put(lTrack, lFound);
        }
        return new Plan(pBook, lOldRoot, pNewLocation, lMoves, lMissing.size(), lMissing.size() - lMoves.size());
    }

    /**
     * Looks among the siblings of the old location for one that relinks every missing file (the
     * one relinking the most), or, for a single-file book, a sibling audio file of the recorded
     * size. Null when nothing fits.
     */
    public static Plan guess(final Folder pBook, final List<ZikFile> pTracks, final Path pBooks)
    {
        final List<ZikFile> lMissing = missing(pTracks, pBooks);
        if (lMissing.isEmpty())
            return null;
        final Path lOldRoot = oldRoot(pBook);
        final Path lParent = lOldRoot.getParent();
        if ((lParent == null) || !Files.isDirectory(lParent))
            return null;
        // A single-file book has exactly one track, it is missing, and its path is the book's own
        // path.
        final boolean lFileBook = (lMissing.size() == 1) && (pTracks.size() == 1)
                && lOldRoot.equals(Path.of(lMissing.get(0).path));
        Plan lBest = null;
        try (Stream<Path> lList = Files.list(lParent)) {
            for (final Path lSibling : lList.limit(MAX_SIBLINGS).toList()) {
                if (lFileBook) {
                    // A single-file book: a sibling audio file exactly as large as what was
                    // recorded is taken as the book.
                    final ZikFile lTrack = lMissing.get(0);
                    if (Files.isRegularFile(lSibling) && BookImporter.isAudio(lSibling.getFileName().toString())
                            && (lTrack.size > 0) && (Files.size(lSibling) == (long) lTrack.size))
                        return new Plan(pBook, lOldRoot, lSibling, Map.of(lTrack, lSibling), 1, 0);
                    continue;
                }
                if (!Files.isDirectory(lSibling))
                    continue;
                final Plan lPlan = plan(pBook, pTracks, lSibling, pBooks);
                // Strictly greater, so among complete plans with equal counts the first sibling
                // listed wins.
                if (lPlan.complete() && ((lBest == null) || (lPlan.found() > lBest.found())))
                    lBest = lPlan;
            }
        } catch (final IOException lEx) {
            LoggerStaticHelper.myLogW("Cannot look around " + lParent + ": " + lEx.getMessage());
        }
        return lBest;
    }

    /** Applies the plan: each moved track's entry is repointed, and the book too if its old root
     *  was its path or original file. */
    public static void apply(final Db pDb, final Plan pPlan)
    {
        final Folder lBook = pPlan.book();
        // All repointing happens in one transaction, so tracks and book change together.
        pDb.inTransaction(() -> {
            for (final Map.Entry<ZikFile, Path> lMove : pPlan.moves().entrySet()) {
                final Path lNew = lMove.getValue();
                // The folder name stored is the new parent's name, CD1 for /b/Book/CD1/01.mp3, or
                // empty when there is none.
                pDb.updateZikFilePath(lMove.getKey().id, lNew.toString(),
                        (lNew.getParent() == null) || (lNew.getParent().getFileName() == null)
                                ? "" : lNew.getParent().getFileName().toString());
            }
            // Re-read so the update writes current values rather than the plan's copy of the book.
            final Folder lFresh = pDb.getFolder(lBook.id);
            if (lFresh != null) {
                final String lOld = pPlan.oldRoot().toString();
                // Only an exact string match is repointed; the same location written differently
                // is left as is.
                if (lOld.equals(lFresh.path))
                    lFresh.path = pPlan.newRoot().toString();
                if (lOld.equals(lFresh.originalFile))
                    lFresh.originalFile = pPlan.newRoot().toString();
                pDb.updateFolder(lFresh);
            }
        });
        LoggerStaticHelper.myLogI("Book relinked: " + lBook.name + " from " + pPlan.oldRoot()
                + " to " + pPlan.newRoot() + " (" + pPlan.found() + " tracks, " + pPlan.stillMissing() + " still missing)");
    }

    /**
     * Why a path does not exist, in plain words for the UI.
     */
    public static String diagnose(final Path pMissing)
    {
        final Path lPath = pMissing.toAbsolutePath();
        if ((lPath.getRoot() != null) && !Files.exists(lPath.getRoot()))
            return "The drive " + lPath.getRoot() + " is not connected.";
        // The longest prefix that still exists.
        Path lExisting = lPath;
        while ((lExisting != null) && !Files.exists(lExisting))
            lExisting = lExisting.getParent();
        if (lExisting == null)
            return "It was moved, renamed or deleted.";
        // The patterns use forward slashes.
        final String lName = lExisting.toString().replace('\\', '/');
        // The last existing folder is a container of mount points such as /mnt or /media/user.
        final boolean lMediaRoot = lName.matches("/media(/[^/]+)?|/run/media/[^/]+|/mnt|/Volumes");
        // A mount point that exists but is empty, such as /mnt/usb, is taken as an unplugged
        // drive.
        final boolean lEmptyMount = lName.matches("/mnt/[^/]+|/media/[^/]+/[^/]+|/run/media/[^/]+/[^/]+|/Volumes/[^/]+")
                && isEmptyDir(lExisting);
        // Path /media/user/USB/Books/a.mp3 with /media/user still there names the drive USB.
        if (lMediaRoot && (lExisting.getNameCount() < lPath.getNameCount())) {
            // The drive is gone but its parent container is still there: ask the user to plug it
            // back in.
            return "The drive \"" + lPath.getName(lExisting.getNameCount()) + "\" ("
                    + lExisting.resolve(lPath.getName(lExisting.getNameCount()).toString())
                    + ") seems not connected: connect it, then try again.";
        }
        if (lEmptyMount)
            return "The drive " + lExisting + " seems not connected (its folder is empty): connect it, then try again.";
        return "It was moved, renamed or deleted. The last folder still there is " + lExisting + ".";
    }

    private static boolean isEmptyDir(final Path pDir)
    {
        try (Stream<Path> lStream = Files.list(pDir)) {
            return lStream.findAny().isEmpty();
        } catch (final IOException lEx) {
            // A folder that cannot be listed counts as not empty.
            return false;
        }
    }

    private static Map<String, List<Path>> index(final Path pDir)
    {
        final Map<String, List<Path>> lIndex = new HashMap<>();
        // Bounded depth.
        try (Stream<Path> lWalk = Files.walk(pDir, MAX_DEPTH, FileVisitOption.FOLLOW_LINKS)) {
            // A failing walk keeps what was indexed so far.
            lWalk.filter(Files::isRegularFile)
                    .forEach(pFile -> lIndex.computeIfAbsent(key(pFile.getFileName().toString()),
                            pKey -> new ArrayList<>()).add(pFile));
        } catch (final IOException | UncheckedIOException lEx) {
            LoggerStaticHelper.myLogW("Cannot list " + pDir + ": " + lEx.getMessage());
        }
        return lIndex;
    }

    private static String key(final String pName)
    {
        return pName.toLowerCase(Locale.ROOT);
    }

    /**
     * Looks through the library's books whose location no longer exists for one that this
     * location relinks completely. Returns null when there is none.
     */
    public static Plan brokenBookMatching(final Db pDb, final Path pLocation, final Path pBooks)
    {
        for (final Folder lBook : pDb.getFolders()) {
            // Books without a path, or whose path still exists, are skipped.
            if ((lBook.path == null) || Files.exists(Path.of(lBook.path)))
                continue;
            final List<ZikFile> lTracks = pDb.getZikFiles(lBook.id);
            if (missing(lTracks, pBooks).isEmpty())
                continue;
            final Plan lPlan = plan(lBook, lTracks, pLocation, pBooks);
            // The first complete plan wins, in the order getFolders returns the books.
            if (lPlan.complete())
                return lPlan;
        }
        return null;
    }
}
