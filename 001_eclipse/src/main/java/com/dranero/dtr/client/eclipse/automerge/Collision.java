/*
 * Drives an automatic three-way merge for one file in an integrate or checkin collision, using the
 * common ancestor, a compare version and the local merge file. executeDifferencer reads the three
 * contents into JFace documents, runs the Eclipse RangeDifferencer over them, wraps each range in
 * a Diff whose positions are registered in their documents, and counts the range kinds.
 * runAutomerge then walks those Diffs. It copies compare-side changes into the merge document and,
 * when forced, replaces intersecting regions with annotated blocks; it then writes the result back
 * to the merge file and moves the state among OPEN, PARTIALLY_RESOLVED and RESOLVED. Progress text
 * goes to registered log listeners, bracketed by start and end calls, and finish() comes last
 * because it settles an integrate collision in the repository and drops every listener.
 */
package com.dranero.dtr.client.eclipse.automerge;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;
import com.dranero.dtr.client.eclipse.ui.conflict.ConflictUtility;
import com.dranero.dtr.client.eclipse.ui.conflict.IntegrateCollisionUtil;
import com.dranero.dtr.client.eclipse.util.RemoteFileVersionInputStream;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsMergeVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.contentmergeviewer.ITokenComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.core.runtime.Assert;

/**
 * This class represents the collision graph between original version, merge version, active version and
 * the version which is in collision with the active version.
 */
public class Collision
{
    /**
     * Creates the Collision instance for integrate collision.
     * The param mergeVersionCreated indicates wether a merge version for the collisions file has been created.
     *
     * @param integrateCollision the integrate collision
     * @param mergeVersionCreated boolean flag if a merge version was created
     */
    public Collision(IVfsIntegrateCollision integrateCollision, boolean mergeVersionCreated)
    {
        // For an integrate collision, the merge file is the merge version's local file, the
        // colliding version becomes the compare version and the active version becomes the
        // repository version. The assertion stops construction when no merge version exists yet,
        // so callers must create it first.
        IVfsMergeVersion mergeVersion = integrateCollision.getMergeVersion();
        Assert.isNotNull(mergeVersion, "Merge version must be created before.");

        fOriginalCollision = integrateCollision;
        fAncestorVersion = integrateCollision.getCommonAncestor();
        fCompareVersion = integrateCollision.getCollidingVersion();
        fRepositoryVersion = integrateCollision.getActiveVersion();

        fMergeFile = new File(mergeVersion.getLocalFile().getAbsolutePath());
        fMergeVersionCreated = mergeVersionCreated;
        // The binary check reads the merge file, so it must run after fMergeFile is set.
        setContentType();
        fState = CollisionState.OPEN;
    }

    /**
     * Creates the collision for a checkin collision.
     *
     * @param checkinCollision checkin collision
     */
    public Collision(IVfsCheckinCollision checkinCollision)
    {
        // For a checkin collision, the valid source version is the compare version and the merge
        // file is the local file of the colliding folder item. fRepositoryVersion stays null, so
        // getRepositoryVersionTitle returns an empty string, and fMergeVersionCreated stays false,
        // so finish() never undoes a merge for it.
        fOriginalCollision = checkinCollision;
        fAncestorVersion = checkinCollision.getCommonAncestor();
        fCompareVersion = checkinCollision.getValidSourceVersion();
        fMergeFile = new File(checkinCollision.getFolderItemForCollidingVersion().getLocalFile().getAbsolutePath());
        setContentType();
        fState = CollisionState.OPEN;
    }

    /**
     * Sets fBinaryContent from the type that ConflictUtility guesses for the merge file's content.
     * The flag decides whether executeDifferencer runs at all, because binary files are never
     * diffed.
     */
    private void setContentType()
    {
        InputStream input = null;
        try {
            input = new FileInputStream(fMergeFile);
            if (ConflictUtility.guessType(input) == "txt")
                fBinaryContent = false;
            else
                fBinaryContent = true;
        } catch (FileNotFoundException e) {
            // A missing merge file is logged and treated as text, so the differencer still runs
            // and reports the missing file when it reads the content.
            fBinaryContent = false;
            LogUtil.logException(LOCATION, e);
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * Closes a stream, ignoring null and logging rather than rethrowing an IOException, so cleanup
     * in finally blocks cannot hide the method's own result.
     */
    private void closeQuietly(InputStream input)
    {
        if (input == null)
            return;
        try {
            input.close();
        } catch (IOException e) {
            LogUtil.logException(LOCATION, e);
        }
    }

    /**
     * Returns the file path of the colliding file.
     *
     * @return the file path
     */
    public String getMergeFilePath()
    {
        return fMergeFile.getAbsolutePath();
    }

    /**
     * Returns the colliding file.
     *
     * @return the colliding file
     */
    public File getMergeFile()
    {
        return fMergeFile;
    }

    /**
     * Indicates whether the file has a binary type
     *
     * @return true if the colliding file is a binary data file
     */
    public boolean isBinary()
    {
        return fBinaryContent;
    }

    /**
     * Internal method of the Collision class.
     * Executes the comparison of the collision graph.
     */
    protected void executeDifferencer()
    {
        // Rebuilds every count, document and Diff from scratch on each call, so repeated runs,
        // including previews, never add up. Resolved or binary collisions keep whatever the last
        // run left.
        if (isResolved() || isBinary())
            return;

        fAllDifs.clear();
        fActiveDifferencers = 0;
        fMergeDifferences = 0;
        fIntersectingDifferences = 0;
        fPseudoConflict = 0;

        // The ancestor and compare texts come from the repository versions, while the merge text
        // is re-read from the local file. Because of this, a preview run, which edits only the
        // in-memory document, leaves the next run starting from the file on disk.
        fAncestorDocument = new Document(getContentAsString(fAncestorVersion));
        fMergeDocument = new Document(getContentAsString(fMergeFile));
        fCompareDocument = new Document(getContentAsString(fCompareVersion));

        // Follows the Eclipse Compare plugin's whitespace preference, so the automerge sees the
        // same differences as the compare editor.
        boolean ignoreWhiteSpaces =
            CompareUI.getPlugin().getPluginPreferences().getBoolean(CompareUI.PLUGIN_ID + ".IgnoreWhitespace");

        // go through the differences
        DocumentComparator ancestorComparator = new DocumentComparator(fAncestorDocument, null, ignoreWhiteSpaces);
        DocumentComparator mergeComparator = new DocumentComparator(fMergeDocument, null, ignoreWhiteSpaces);
        DocumentComparator activeComparator = new DocumentComparator(fCompareDocument, null, ignoreWhiteSpaces);

        // Three-way comparison with the merge document as the left side and the compare document
        // as the right side. Each RangeDifference gives token indices and counts, not character
        // offsets.
        fDifferences = RangeDifferencer.findRanges(ancestorComparator, mergeComparator, activeComparator);

        // iterate through the ranges
        for (int i = 0; i < fDifferences.length; i++) {
            RangeDifference current = fDifferences[i];

            // for each carry out the right actions
            int ancStart = ancestorComparator.getTokenStart(current.ancestorStart());
            // Token indices are turned into character offsets: the start is the first token's
            // start, and the end is the start of the token just after the range. For example, a
            // range covering tokens 3 and 4 ends where token 5 starts.
            int ancEnd = getTokenEnd2(ancestorComparator, current.ancestorStart(), current.ancestorLength());
            int ancLen = current.ancestorLength();

            int leftStart = mergeComparator.getTokenStart(current.leftStart());
            int leftEnd = getTokenEnd2(mergeComparator, current.leftStart(), current.leftLength());
            int leftLen = current.leftLength();

            int rightStart = activeComparator.getTokenStart(current.rightStart());
            int rightEnd = getTokenEnd2(activeComparator, current.rightStart(), current.rightLength());
            int rightLen = rightEnd - rightStart;

            Diff diff =
                new Diff(
                    fDifferences[i],
                    fDifferences[i].kind(),
                    fAncestorDocument,
                    ancStart,
                    ancEnd,
                    ancLen,
                    fMergeDocument,
                    leftStart,
                    leftEnd,
                    leftLen,
                    fCompareDocument,
                    rightStart,
                    rightEnd,
                    rightLen);

            // Every range is kept, including kinds that fall to the default branch below, so
            // runAutomerge sees them all in document order.
            fAllDifs.add(diff);

            // Counts each range once per side it touches. A CONFLICT counts as intersecting,
            // active and merge. For the ranges CONFLICT, RIGHT and LEFT, the counts end as
            // intersecting 1, active 2, merge 2 and pseudo 0.
            switch (fDifferences[i].kind()) {
                case RangeDifference.CONFLICT :
                    {
                        fIntersectingDifferences++;
                        fActiveDifferencers++;
                        fMergeDifferences++;
                        break;
                    }
                case RangeDifference.RIGHT :
                    {
                        fActiveDifferencers++;
                        break;
                    }
                case RangeDifference.LEFT :
                    {
                        fMergeDifferences++;
                        break;
                    }
                case RangeDifference.ANCESTOR :
                    {
                        fPseudoConflict++;
                        break;
                    }
                default :
                    break;
            }
        }
    }
    /**
     * Runs the Auto Merge procedure and throws any exception where something occurs by processing it.
     *
     * @param preview boolean flag if only a rippreview should be made
     * @param resolve flag if the colliding file should be marked as resolved after the rip was executed
     * @param forceIntersecting boolean flag if intersecting version should be merged anyway
     * @throws AutomergeException if an exception occurs while merging
     */
    protected void runAutomerge(boolean preview, boolean resolve, boolean forceIntersecting) throws AutomergeException
    {
        Position leftPos;
        Position rightPos;
        Position ancestorPos;
        // Listeners get logStart before any text and logEnd after the tail message. A
        // BadLocationException skips endLog, so listeners must cope with a start that has no end.
        startLog();
        // With includeFilename set and an empty message, this line becomes the merge file path
        // followed by the separator, heading the run's log.
        logToConsole("", true, false, AutomergeLogType.INFO);
        String msg = MessageFormat.format("Starting Auto Merge {0}", new String[] { preview ? "in PREVIEW mode" : "" });
        logToConsole(msg, false, true, AutomergeLogType.INFO);
        // The Diff positions are registered in their documents, so each replacement in the merge
        // document shifts the left positions of later Diffs. This lets the loop edit in order
        // without recomputing offsets.
        executeDifferencer();
        try {
            Iterator i = fAllDifs.iterator();
            while (i.hasNext()) {
                Diff currentDiff = (Diff) i.next();
                leftPos = currentDiff.getLeftPosition();
                rightPos = currentDiff.getRightPosition();
                ancestorPos = currentDiff.getAncestorPosition();

                switch (currentDiff.kind()) {
                        /**********************************************************************
                         * intersecting versions
                         **********************************************************************/
                    case RangeDifference.CONFLICT :
                        {
                            // Without forcing, an intersecting region is only reported and the
                            // merge text keeps its own version. The count of such regions later
                            // blocks resolution.
                            if (forceIntersecting) {
                                // The block is built before the replacement because it reads the
                                // merge document's current text at the same left position.
                                String ch = constructIntersectingText(currentDiff);
                                // merge changes to merge file
                                fMergeDocument.replace(leftPos.getOffset(), leftPos.getLength(), ch);

                                leftPos.setOffset(leftPos.getOffset());
                                // Keeps the position covering the inserted text, since the
                                // replacement length usually differs from the old region.
                                leftPos.setLength(ch.length());

                                logToConsole(
                                    "INTERSECTING CONFLICT found in lines: "
                                        + currentDiff.getOriginalDifference().leftStart()
                                        + " - "
                                        + currentDiff.getOriginalDifference().leftEnd()
                                        + " - Conflict resolved, but manual post-processing needed!",
                                    false,
                                    true,
                                    AutomergeLogType.WARNING);
                            } else {
                                logToConsole(
                                    "INTERSECTING CONFLICT found in lines: "
                                        + currentDiff.getOriginalDifference().leftStart()
                                        + " - "
                                        + currentDiff.getOriginalDifference().leftEnd()
                                        + " - Conflict unresolved, manual merge needed!",
                                    false,
                                    true,
                                    AutomergeLogType.ERROR);
                            }
                            break;
                        }
                        /**********************************************************************
                         * differences between merge and active version
                         **********************************************************************/
                    case RangeDifference.RIGHT :
                        {
                            logToConsole(
                                "ACTIVE VERSION differs in lines: "
                                    + currentDiff.getOriginalDifference().rightStart()
                                    + " - "
                                    + currentDiff.getOriginalDifference().rightEnd(),
                                false,
                                true,
                                AutomergeLogType.INFO);

                            // The active side wins here: its text overwrites the merge document's
                            // region, so changes made only in the compare version reach the merge
                            // file.
                            String compareText = fCompareDocument.get(rightPos.getOffset(), rightPos.getLength());

                            fMergeDocument.replace(leftPos.getOffset(), leftPos.getLength(), compareText);
                            leftPos.setOffset(leftPos.getOffset());
                            leftPos.setLength(compareText.length());

                            logToConsole("Copying Active version differences to merge version.", false, true, AutomergeLogType.INFO);
                            break;
                        }
                        /**********************************************************************
                         * differences between merge and conflicting version
                         **********************************************************************/
                    case RangeDifference.LEFT :
                        {
                            // The change exists only in the merge file, which already holds it, so
                            // nothing is copied.
                            logToConsole(
                                "CONFLICTING VERSION differs in lines: "
                                    + currentDiff.getOriginalDifference().leftStart()
                                    + " - "
                                    + currentDiff.getOriginalDifference().leftEnd(),
                                false,
                                true,
                                AutomergeLogType.INFO);

                            // do nothing
                            break;
                        }
                        /**********************************************************************
                         * Pseudo-conflict within merge
                         **********************************************************************/
                    case RangeDifference.ANCESTOR :
                        {
                            // A change shared by both sides leaves the merge file as it is.
                            logToConsole(
                                "PSEUDO CONFLICT found in lines: "
                                    + currentDiff.getOriginalDifference().leftStart()
                                    + " - "
                                    + currentDiff.getOriginalDifference().leftEnd(),
                                false,
                                true,
                                AutomergeLogType.INFO);

                            // do nothing
                            break;
                        }
                    default :
                        break;
                }
            }
        } catch (org.eclipse.jface.text.BadLocationException e) {
            // Only the message is carried over, so the original exception's stack trace is not
            // part of the AutomergeException.
            throw new AutomergeException(e.getMessage());
        }
        // Only a real run writes the file. A run that writes is at least PARTIALLY_RESOLVED, even
        // when the write fails or resolution is not requested.
        if (!preview) {
            boolean written = writeContentToFile(fMergeDocument, fMergeFile);
            fState = CollisionState.PARTIALLY_RESOLVED;
            // Resolving needs the resolve flag, a successful write and either no intersecting
            // regions or a forced merge of them.
            if (resolve && written && (getIntersectingDifferences() == 0 || forceIntersecting)) {
                fState = CollisionState.RESOLVED;
                fResolved = true;

                // Resolving a checkin collision accepts the colliding version in the repository at
                // once. If that call fails, the state drops back to PARTIALLY_RESOLVED.
                if (fOriginalCollision instanceof IVfsCheckinCollision) {
                    IVfsCheckinCollision collision = (IVfsCheckinCollision) fOriginalCollision;
                    try {
                        collision.acceptCollidingVersion();
                    } catch (VfsException e) {
                        LogUtil.logCaughtException(LOCATION, e);
                        fState = CollisionState.PARTIALLY_RESOLVED;
                        fResolved = false;
                    }
                } else if (fOriginalCollision instanceof IVfsIntegrateCollision) {
                    // The repository call for integrate collisions waits until finish(), so here
                    // only the flags change.
                    IVfsIntegrateCollision collision = (IVfsIntegrateCollision) fOriginalCollision;
                    // integrate collisions are marked as resolved in finish()
                }
            }
            if (fResolved) {
                logToConsole("Marking Conflict as resolved.", false, true, AutomergeLogType.INFO);
            }
        } else {
            // In preview mode, the state and file stay as they are; the log only shows whether a
            // real run with the same flags would mark the conflict resolved.
            if (resolve && (getIntersectingDifferences() == 0 || forceIntersecting)) {
                logToConsole("Marking Conflict as resolved.", false, true, AutomergeLogType.INFO);
            }
        }
        printTailMessage(preview, forceIntersecting);
        endLog();
    }

    /**
     * Builds the header line that opens one section of an intersecting block. It holds the version
     * type, branch sequence number, creator workspace, author and last-modified time, formatted in
     * GMT so every client prints the same time. The doubled quotes in the pattern make
     * MessageFormat print single quotes around the workspace and author.
     */
    private String getLeadText(String versionType, IVfsVersion version)
    {
        DateFormat formatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return MessageFormat.format(
            "++++++++ code from {0} #{1} in workspace ''{2}'' created by ''{3}'' at {4} ++++++++\n",
            new Object[] {
                versionType,
                new Integer(version.getBranchSequenceNumber()),
                version.getCreatorWorkspaceName(),
                version.getAuthor(),
                formatter.format(version.getLastModifiedDate())});
    }

    /**
     * Returns a block of three sections, in order ancestor, active and conflicting, each a header
     * line followed by that side's text, closed by a line of plus signs. A collision of any other
     * type yields an empty string, which erases the region when inserted.
     */
    private String constructIntersectingText(Diff current) throws BadLocationException
    {
        Position leftPos = current.getLeftPosition();
        Position rightPos = current.getRightPosition();
        Position ancestorPos = current.getAncestorPosition();
        String out = "";
        String tail = "++++++++++++++++++++++++++++++++++++++++++++\n";

        if (getOriginalCollision() instanceof IVfsIntegrateCollision) {
            IVfsIntegrateCollision collision = (IVfsIntegrateCollision) getOriginalCollision();
            String ancestorLead = getLeadText("common ancestor", fAncestorVersion);
            String activeLead = getLeadText("active version", collision.getActiveVersion());
            String collidingLead = getLeadText("conflicting version", collision.getCollidingVersion());

            String ancestorChange = fAncestorDocument.get(ancestorPos.getOffset(), ancestorPos.getLength());
            // In an integrate collision the merge document holds the active side and the compare
            // document holds the colliding side.
            String activeChange = fMergeDocument.get(leftPos.getOffset(), leftPos.getLength());
            String collidingChange = fCompareDocument.get(rightPos.getOffset(), rightPos.getLength());

            out =
                ancestorLead
                    + ancestorChange
                    + activeLead
                    + activeChange
                    + collidingLead
                    + collidingChange
                    + tail;

        } else if (getOriginalCollision() instanceof IVfsCheckinCollision) {
            // In a checkin collision the roles swap: the compare document is the active side and
            // the merge document is the conflicting side, whose header uses the synced version of
            // the local folder item.
            IVfsCheckinCollision collision = (IVfsCheckinCollision) getOriginalCollision();
            IVfsVersion collidingVersion =
                collision.getFolderItemForCollidingVersion().asFile().getSyncedVersion();

            String ancestorLead = getLeadText("common ancestor", fAncestorVersion);
            String activeLead = getLeadText("active version", fCompareVersion);
            String collidingLead = getLeadText("conflicting version", collidingVersion);

            String ancestorChange = fAncestorDocument.get(ancestorPos.getOffset(), ancestorPos.getLength());
            String activeChange = fCompareDocument.get(rightPos.getOffset(), rightPos.getLength());
            String collidingChange = fMergeDocument.get(leftPos.getOffset(), leftPos.getLength());

            out =
                ancestorLead
                    + ancestorChange
                    + activeLead
                    + activeChange
                    + collidingLead
                    + collidingChange
                    + tail;
        }

        return out;
    }

    /**
     * Picks the severity from the intersecting count: INFO when there are none, WARNING when they
     * were forced in, ERROR when they were left open. A preview run with one forced region logs
     * "Auto Merge PREVIEW is finished." followed by the post-processing warning.
     */
    private void printTailMessage(boolean preview, boolean forceIntersecting)
    {
        String msg;
        AutomergeLogType type;
        if (getIntersectingDifferences() > 0) {
            if (forceIntersecting) {
                type = AutomergeLogType.WARNING;
            } else {
                type = AutomergeLogType.ERROR;
            }
        } else {
            type = AutomergeLogType.INFO;
        }

        msg =
            MessageFormat.format(
                "Auto Merge {0}is finished. {1}",
                new String[] {
                    preview ? "PREVIEW " : "",
                    getIntersectingDifferences() > 0
                        ? forceIntersecting
                            ? "Intersecting regions have been merged, but manual post-processing is needed!"
                            : "Intersecting regions of the file have to be resolved manually!"
                        : "" });

        logToConsole(msg, false, true, type);
    }

    /**
     * Returns false only when writing fails. A CoreException from the workspace refresh is logged,
     * but the method still returns true because the file itself was written.
     */
    private boolean writeContentToFile(IDocument document, File file)
    {
        String content = document.get();
        try {
            DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(file));
            try {
                // writeBytes keeps only the low eight bits of each char. This matches getContent,
                // which turns each byte into one char, so bytes read in are written back
                // unchanged.
                outputStream.writeBytes(content);
            } finally {
                outputStream.close();
            }

            // Refreshes the matching workspace resource so Eclipse sees the new content. Files
            // outside the workspace give no resource and are skipped.
            IResource res = BluebirdPlugin.getResource(file);
            if (res != null)
                res.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());

        } catch (java.io.IOException e) {
            Logbook.getErrorChapter().println(
                "IOException occured during writing content to file: " + file + ": " + e.getMessage());
            LogUtil.logException(LOCATION, e);
            return false;
        } catch (CoreException ex) {
            Logbook.getErrorChapter().println(
                "CoreException occured during writing content to file: " + file + "\n" + ex.getMessage());
            LogUtil.logException(LOCATION, ex);
        }
        return true;
    }

    /**
     * Indicates whether the integrate collision has been marked as resolved.
     *
     * @return whether the file has been marked as resolved
     */
    public boolean isResolved()
    {
        return fResolved;
    }

    /**
     * Marks the integrate collisoin as resolved or sets it to the open state.
     *
     * @param resolved boolean flag to mark as resolved
     */
    public void setResolved(boolean resolved)
    {
        // Clearing the flag returns to OPEN rather than PARTIALLY_RESOLVED. Because of this,
        // finish() may undo a merge version created for this collision if the local content was
        // not marked as changed.
        if (resolved)
            fState = CollisionState.RESOLVED;
        else
            fState = CollisionState.OPEN;
        fResolved = resolved;
    }

    /**
     * Returns the state of this integrate collision. The state is either OPEN, PARTIALLY_RESOLVED or RESOLVED.
     *
     * @return the state of this collision
     */
    public CollisionState getCollisionState()
    {
        return fState;
    }

    /**
     * Returns a String representation of a file.
     *
     * @param fille the file which should be represented by a String
     * @return String representation of the files content
     */
    protected String getContentAsString(File fille)
    {
        // A missing file is logged and gives null, not an empty string.
        InputStream input = null;
        try {
            input = new FileInputStream(fille);
            return getContent(input);
        } catch (FileNotFoundException e) {
            Logbook.getErrorChapter().println("File : " + fille.getAbsolutePath() + " not found!");
            LogUtil.logException(LOCATION, e);
            return null;
        } finally {
            closeQuietly(input);
        }
    }

    protected String getContentAsString(IVfsVersion version)
    {
        // Reads a repository version through RemoteFileVersionInputStream. The stream is closed
        // even if reading throws.
        InputStream input = RemoteFileVersionInputStream.getInputStream(version);
        try {
            return getContent(input);
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * Returns a preview of the automerge run.
     *
     * @param forceIntersecting flag if intersecting versions should be merged
     * @return the preview result of the collision
     * @throws AutomergeException if a problem while the automerge occurs
     */
    protected String getPreviewResult(boolean forceIntersecting) throws AutomergeException
    {
        // Runs with resolve off and preview on, so neither the file nor the state changes. The
        // returned text is the in-memory merge document after the automerge.
        runAutomerge(true, false, forceIntersecting);
        return fMergeDocument.get();
    }

    /**
     * Returns the ancestor version of this collision.
     *
     * @return the ancestor version
     */
    public IVfsVersion getAncestorVersion()
    {
        return fAncestorVersion;
    }

    /**
     * Returns the compare version of this collision.
     *
     * @return the compare version which is the version where the collision occured
     */
    public IVfsVersion getCompareVersion()
    {
        return fCompareVersion;
    }

    /**
     * Returns the repository version which is the active version of this collision.
     *
     * @return the repository version
     */
    public IVfsVersion getRepositoryVersion()
    {
        return fRepositoryVersion;
    }

    /**
     * Returns the content title of the compare version.
     *
     * @return the title for the compare version
     */
    public String getCompareVersionTitle()
    {
        // An integrate collision labels the compare version as the colliding one; a checkin
        // collision labels it as the active remote version. Both titles end with the version's
        // location in the graph, seen from its creator workspace.
        if (fCompareVersion == null)
            return "";

        if (getOriginalCollision() instanceof IVfsIntegrateCollision) {
            return "[ Colliding Version ] - "
                + fCompareVersion.getLocationInGraph(fCompareVersion.getCreatorWorkspaceName());
        }

        return "[ Active (Remote) Version ] -  "
            + fCompareVersion.getLocationInGraph(fCompareVersion.getCreatorWorkspaceName());

    }

    /**
     * Returns the content title of the repository version.
     *
     * @return the title for the repository version
     */
    public String getRepositoryVersionTitle()
    {
        if (fRepositoryVersion == null)
            return "";

        // A checkin collision has no repository version, so the null check above returns the empty
        // title for it.
        if (getOriginalCollision() instanceof IVfsIntegrateCollision) {
            return "[ Active Version ] - "
                + fRepositoryVersion.getLocationInGraph(fRepositoryVersion.getCreatorWorkspaceName());
        }

        return fRepositoryVersion.getLocationInGraph(fRepositoryVersion.getCreatorWorkspaceName());
    }

    /**
     * A VfsException is logged and gives an empty string, so callers always get text.
     */
    protected String getContentAsString(IVfsFile file)
    {
        try {
            return getContent(file.getContent());
        } catch (VfsException e) {
            LogUtil.logCaughtException(LOCATION, e);
        }
        return new String();
    }

    /**
     * Reads the stream one byte at a time and maps each byte to a char from 0 to 255. For example,
     * the bytes 0x41 0xE9 become "A" and the char U+00E9. On an IOException the text read so far
     * is returned. The caller owns the stream and closes it.
     */
    private String getContent(InputStream input)
    {
        StringBuffer out = new StringBuffer();
        try {
            int read;

            while ((read = input.read()) >= 0) {
                out.append((char) read);
            }

        } catch (IOException e) {
            LogUtil.logException(LOCATION, e);
        }

        return out.toString();
    }

    /**
     * Returns the number of active version differencers to the merge version.
     *
     * @return the number of active version differencers
     */
    public int getActiveVersionDifferences()
    {
        return fActiveDifferencers;
    }

    /**
     * Returns the number of pseudo conflicts.
     *
     * @return the number of pseudo conflicts
     */
    public int getPseudoDifferences()
    {
        return fPseudoConflict;
    }

    /**
     * Finishes the whole automerge operation for this compare input.
     */
    protected void finish()
    {
        // Settles an integrate collision in the repository. If the collision is still OPEN, its
        // merge version was created for this collision and the local content was not marked as
        // changed, the merge is undone. Otherwise a resolved collision is marked as resolved.
        // Repository failures are only logged.
        if (fOriginalCollision instanceof IVfsIntegrateCollision) {
            IVfsIntegrateCollision integrateCollision = (IVfsIntegrateCollision) fOriginalCollision;
            try {
                if (fState == CollisionState.OPEN
                    && fMergeVersionCreated
                    && !fLocalFileContantChanged) {
                    IntegrateCollisionUtil.undoMerge(integrateCollision);
                } else if (fResolved) {
                    integrateCollision.markAsResolved();
                }
            } catch (VfsException e) {
                LogUtil.logCaughtException(LOCATION, e);
            }
        }
        // The listener list is emptied after every call, so any later log calls reach no one.
        fLogListeners.clear();
    }

    protected void logToConsole(String message, boolean includeFilename, boolean indent, AutomergeLogType type)
    {
        StringBuffer msg = new StringBuffer();

        // With includeFilename set, the message follows the file path and separator, and indent is
        // ignored. Otherwise an indented message looks like five spaces, "> ", then the text.
        if (includeFilename) {
            msg.append(fMergeFile.getAbsolutePath() + MSG_SEPARATOR + message);
        } else {
            if (indent) {
                for (int i = 0; i < 5; i++)
                    msg.append(' ');
                msg.append("> ");
                msg.append(message);
            } else {
                msg.append(message);
            }
        }

        // Delivers the same text to each listener in the order they were added.
        Iterator iter = fLogListeners.iterator();
        while (iter.hasNext()) {
            IAutomergeLogListener listener = (IAutomergeLogListener) iter.next();
            listener.log(msg.toString(), type);
        }
    }

    protected void startLog()
    {
        Iterator iter = fLogListeners.iterator();
        while (iter.hasNext()) {
            IAutomergeLogListener listener = (IAutomergeLogListener) iter.next();
            listener.logStart();
        }
    }

    protected void endLog()
    {
        Iterator iter = fLogListeners.iterator();
        while (iter.hasNext()) {
            IAutomergeLogListener listener = (IAutomergeLogListener) iter.next();
            listener.logEnd();
        }
    }

    /**
     * Internal class representing a single difference of this collision.
     */
    class Diff
    {
        /**
         * Holds one range's character positions in the ancestor, left (merge) and right (compare)
         * documents, together with the RangeDifference it came from. Only the start and end
         * offsets shape the positions.
         */
        protected Diff(
            RangeDifference diference,
            int type,
            IDocument ancestorDoc,
            int ancStart,
            int ancEnd,
            int ancLen,
            IDocument leftDoc,
            int leftStart,
            int leftEnd,
            int leftLen,
            IDocument rightDoc,
            int rightStart,
            int rightEnd,
            int rightLen)
        {
            fOriginalDifference = diference;

            fType = type;

            fLeftDoc = leftDoc;
            fLeftPos = createPosition(leftDoc, leftStart, leftEnd);

            fRightDoc = rightDoc;
            fRightPos = createPosition(rightDoc, rightStart, rightEnd);

            fAncDoc = ancestorDoc;
            fAncestorPos = createPosition(ancestorDoc, ancStart, ancEnd);
        }

        /**
         * Builds the position from start to end, cutting its length so it never runs past the
         * document's end. For example, with a document length of 100, start 90 and end 105, the
         * length becomes 10.
         */
        Position createPosition(IDocument doc, int start, int end)
        {
            // get the specified position as an offset
            try {
                int l = end - start;
                int dl = doc.getLength();
                if ((start + l) > dl) {
                    l = dl - start;
                }

                Position p = null;
                try {
                    p = new Position(start, l);
                } catch (RuntimeException ex) {
                    LogUtil.logException(LOCATION, ex);
                }

                try {
                    // Adding the position to the document's default category lets the document
                    // shift it when earlier text is replaced, which runAutomerge relies on. A
                    // position the document rejects makes this method return null.
                    doc.addPosition(IDocument.DEFAULT_CATEGORY, p);
                } catch (BadPositionCategoryException ex) {
                    LogUtil.logException(LOCATION, ex);
                }

                return p;
            } catch (BadLocationException ee) {
                LogUtil.logException(LOCATION, ee);
                return null;
            }
        }

        public Position getLeftPosition()
        {
            return fLeftPos;
        }
        public Position getRightPosition()
        {
            return fRightPos;
        }
        public Position getAncestorPosition()
        {
            return fAncestorPos;
        }

        public IDocument getAncestor()
        {
            return fAncDoc;
        }

        public IDocument getLeft()
        {
            return fLeftDoc;
        }

        public IDocument getRight()
        {
            return fRightDoc;
        }

        public int kind()
        {
            return fType;
        }

        public RangeDifference getOriginalDifference()
        {
            return fOriginalDifference;
        }

        private IDocument fLeftDoc;
        private IDocument fRightDoc;
        private IDocument fAncDoc;

        private int fType;

        private RangeDifference fOriginalDifference;

        private Position fLeftPos;
        private Position fRightPos;
        private Position fAncestorPos;
    }

    /**
     * Set through setLocalFileContentChanged; when true, finish() keeps a created merge version
     * even for an OPEN collision.
     */
    private boolean fLocalFileContantChanged = false;
    /**
     * The four counters are set by executeDifferencer and reset at the start of every run. The
     * intersecting count decides whether a run may resolve and which severity the tail message
     * gets.
     */
    private int fActiveDifferencers = 0;
    private int fMergeDifferences = 0;
    private int fIntersectingDifferences = 0;
    private int fPseudoConflict = 0;
    private RangeDifference[] fDifferences;
    /**
     * Diffs from the latest differencer run, in document order.
     */
    private List fAllDifs = new ArrayList();
    private IDocument fAncestorDocument;
    /**
     * The document edited by runAutomerge and written back to the merge file. The ancestor and
     * compare documents are only read.
     */
    private IDocument fMergeDocument;
    private IDocument fCompareDocument;
    private IVfsVersion fAncestorVersion;
    private IVfsVersion fCompareVersion;
    private IVfsVersion fRepositoryVersion;
    private File fMergeFile;
    private IVfsFile fCollisionFile;
    private boolean fBinaryContent;
    /**
     * Set only by a successful resolving run or setResolved. Once set, executeDifferencer does
     * nothing.
     */
    private boolean fResolved = false;
    private IVfsCollision fOriginalCollision;

    /**
     * Listeners registered through addLogListener; finish() clears them.
     */
    private List fLogListeners = new ArrayList();

    private DtrPreferenceManager fPreferenceManager = BluebirdPlugin.getDefault().getPreferenceManager();

    private static final String MSG_SEPARATOR = " ... ";

    /**
     * Set only by the integrate constructor. Together with the state and the local-change flag, it
     * decides whether finish() undoes the merge.
     */
    private boolean fMergeVersionCreated;
    /**
     * Starts OPEN. runAutomerge moves it to PARTIALLY_RESOLVED or RESOLVED, and setResolved moves
     * it to RESOLVED or back to OPEN.
     */
    private CollisionState fState;

    private static Location LOCATION = Location.getLocation(Collision.class);

    /**
     * Gives the offset where the last of count tokens starting at start ends: the start of token
     * start+count-1 plus its length. For start 2 and count 3, that is the end of token 4. A count
     * of zero or less gives the start of the first token.
     */
    private int getTokenEnd(ITokenComparator tc, int start, int count)
    {
        if (count <= 0)
            return tc.getTokenStart(start);
        int index = start + count - 1;
        return tc.getTokenStart(index) + tc.getTokenLength(index);
    }

    /**
     * Gives the start of the token just past the range, so the text between tokens also falls
     * inside the range.
     */
    private int getTokenEnd2(ITokenComparator tc, int start, int length)
    {
        return tc.getTokenStart(start + length);
    }

    public int getMergeVersionDifferences()
    {
        return fMergeDifferences;
    }

    public int getIntersectingDifferences()
    {
        return fIntersectingDifferences;
    }

    public IVfsCollision getOriginalCollision()
    {
        return fOriginalCollision;
    }

    public void addLogListener(IAutomergeLogListener listener)
    {
        fLogListeners.add(listener);
    }

    public void removeLogListener(IAutomergeLogListener listener)
    {
        fLogListeners.remove(listener);
    }

    /**
     * Feeds finish(); callers set it when the local merge file was edited, so an OPEN integrate
     * collision keeps its merge version.
     */
    public void setLocalFileContentChanged(boolean changed)
    {
        fLocalFileContantChanged = changed;
    }
}
