package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionGraph;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.VfsVersionRelationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Implementation of a version graph. Instances of this class do not represent
 * single versions, but the complete graph as a whole.
 * <p>
 * The graph is laid out two ways. On one hand, it is a multiply linked list
 * of nodes which represent versions. On the other hand, it is divided into
 * lines of descent, one per creator workspace. The branch points establish
 * the relationship between these two representations.
 */
public class VfsVersionGraph implements IVfsVersionGraph
{
	private final IVfsVersionHistory m_versionHistory;
	private final HashMap m_descentLines;
	private final IVfsLineOfDescent m_rootLine;
	private int m_currentDisplacement;
	private final HashMap m_allElements;
	private final HashMap m_branchPoints;
	private final HashMap m_visitorNodes;
	/**
	 * For all elements which have multiple line successors,
	 * HashMap key is creator workspace name; value is an IVfsVersionElement
	 */
	private final HashMap m_versionsWithMultipleLineSuccessors;
	/**
	 * A shared empty result for versions without successor relations.
	 */
	private static final IVfsVersion [] NULL_VERSION_ARRAY = new IVfsVersion[0];
	private static final boolean DEBUG_MODE = false;


	/**
	 * Builds a graph from the root version of the given history.
	 * Note that all branches off of versions in the history are created as well.
	 * @param versionHistory the history to build the graph from
	 */
	public VfsVersionGraph(IVfsVersionHistory versionHistory)
	{
		m_versionHistory = versionHistory;
		m_currentDisplacement = 0;
		m_allElements = new HashMap();
		m_branchPoints = new HashMap();
		m_versionsWithMultipleLineSuccessors = new HashMap();
		m_visitorNodes = new HashMap();
		m_descentLines = new HashMap();
		// Building the root line recursively builds every other line and registers it in
		// m_descentLines. The maps above must therefore be created first.
		m_rootLine = new VfsLineOfDescent(
				versionHistory,
				new IVfsVersion [] {versionHistory.getRootVersion()},
				1,
				null);
		m_descentLines.put(
				versionHistory.getRootVersion().getCreatorWorkspaceName(),
				m_rootLine);

		// This runs once all lines exist. A line whose workspace has a version with N line
		// successors needs N columns, so lines to its right move by N-1. For example, 3 successors
		// push later lines by 2 and set the line's width to 3.
		for (Iterator it = m_descentLines.values().iterator();it.hasNext();)
		{
			IVfsLineOfDescent currentLine = (IVfsLineOfDescent) it.next();
			IVfsVersionElement element = (IVfsVersionElement) m_versionsWithMultipleLineSuccessors.get(currentLine.getWorkspaceName());

			if (element != null)
			{
				int pushCount = element.getLineSuccessors().size()-1;
				pushLines(currentLine.getStartDisplacement(), pushCount);
				currentLine.setContainedDisplacements(element.getLineSuccessors().size());
			}
			else if (currentLine.getRootElements().length > 1)
			{
				int pushCount = currentLine.getRootElements().length-1;
				pushLines(currentLine.getStartDisplacement(), pushCount);
				currentLine.setContainedDisplacements(currentLine.getRootElements().length);
			}
		}
	}

	/**
	 * Shifts the start displacement of every line which starts after the
	 * given displacement by the given amount.
	 * @param startDisplacement displacement to push lines after
	 * @param pushCount displacements to allocate
	 */
	private void pushLines(int startDisplacement, int pushCount)
	{
		Iterator it = m_descentLines.values().iterator();

		while (it.hasNext())
		{
			IVfsLineOfDescent currentLine = (IVfsLineOfDescent) it.next();

			// The comparison is strict, so the pushed line itself and lines sharing its start
			// displacement keep their position.
			if (currentLine.getStartDisplacement() > startDisplacement)
			{
				((VfsLineOfDescent) currentLine).pushStartDisplacement(pushCount);
			}
		}
	}

	/**
	 * Returns the first line of development (the root line). For all
	 * other lines, see the method {@link #getDescentLine}.
	 * @see #getDescentLine(String)
	 * @return the root line of development
	 */
	public IVfsLineOfDescent getRootLine()
	{
		return m_rootLine;
	}


    
	/**
	 * Returns the line of development belonging to the given workspace.
	 * @param workspaceName the name of the workspace.
	 * @return the line, or null if there is none
	 */
	public IVfsLineOfDescent getDescentLine(String workspaceName)
	{
		return (IVfsLineOfDescent)
			m_descentLines.get(Util.assureTrailingSlash(workspaceName));
	}


	/**
	 * Returns all lines at once.
	 * @return each value in the map is an <code>IVfsLineOfDescent</code>
	 */
	public HashMap getDescentLines()
	{
		return m_descentLines;
	}



	/**
	 * Represents a single, linear line of development in the version graph.
	 */
	class VfsLineOfDescent implements IVfsLineOfDescent
	{
		private final ArrayList m_rootElements;
		private final String m_workspaceName;
		private final int m_startLevel;
		private int m_startDisplacement;
		private final IVfsLineOfDescent m_parentLine;
		private int m_containedDisplacements;


		/**
		 * Creates a line starting at the given root versions. The root line
		 * adds all versions of the history to the graph; afterwards a child
		 * line is created for each branch point whose source lies on this line.
		 * @param versionHistory the history the versions belong to
		 * @param rootVersions the first versions of this line
		 * @param startLevel the level of the root versions
		 * @param parent the parent line, or null for the root line
		 */
		VfsLineOfDescent(
			IVfsVersionHistory versionHistory,
			IVfsVersion [] rootVersions,
			int startLevel,
			IVfsLineOfDescent parent)
		{
			m_rootElements = new ArrayList();

			for (int j = 0; j < rootVersions.length; j++)
			{
				m_rootElements.add(getElement(rootVersions[j]));
			}

			m_startLevel = startLevel;

			if (parent != null)
			{
				m_startDisplacement = m_currentDisplacement;
			}
			else
			{
				m_startDisplacement = 0;
			}

			m_parentLine = parent;
			m_containedDisplacements = 1;
			m_workspaceName = rootVersions[0].getCreatorWorkspaceName();

			IVfsVersion [] versions = versionHistory.getVersionSet();

			// Only the root line adds versions, so every branch point already exists before any
			// child line checks m_branchPoints for sources in its own workspace.
			if (m_parentLine == null)
			{
				for (int i = 0, n = versions.length; i < n; ++i)
				{
					add(versions[i]);
				}
			}

			for (Iterator it = m_branchPoints.values().iterator();
						it.hasNext();)
			{
				IVfsBranchPoint branchPt = (IVfsBranchPoint) it.next();

				if (branchPt.getSourceVersion().getCreatorWorkspaceName()
						.equalsIgnoreCase(m_workspaceName))
				{
					int sourceLevel = branchPt.getSourceVersion().getBranchSequenceNumber();

					// The child line starts one level below its branch source. For example, a line
					// starting at level 1 whose source has branch sequence number 3 gives
					// thisLevel 3, so the child starts at level 4.
					int thisLevel = sourceLevel + m_startLevel - 1;

					// Each child line takes the next displacement column before it is built. Lines
					// therefore get columns in depth-first creation order, and pushLines later
					// shifts them apart.
					m_currentDisplacement++;
					IVfsLineOfDescent nextLine =
						new VfsLineOfDescent(
							versionHistory,
							branchPt.getTargetVersions(),
							(thisLevel + 1),
							this);
					((VfsBranchPoint) branchPt).setTargetLineOfDescent(nextLine);
					m_descentLines.put(
							branchPt.getTargetVersions()[0].getCreatorWorkspaceName(),
							nextLine);
				}
			}
		}


		/**
		 * Add given version to the graph and links it with all its successor
		 * versions. Branch points growing off it are recorded as well.
		 * Links representing predecessor versions will be added just as those
		 * predecessor versions are added.
		 * @param version the version to add
		 */
		void add(IVfsVersion version)
		{
            // A node is created even for versions without successors, so leaf versions still
            // appear in the graph.
            VfsVersionElement element = (VfsVersionElement) getElement(version);

            IVfsVersionRelation [] succRelationSet = version.getSuccessorRelationSet();
			if (succRelationSet.length == 0) return;

            IVfsVersion [] lineSuccSet = GetLineSuccessorSetAndLocateBranchPoints(version);
			if (lineSuccSet.length > 1)
			{
				IVfsVersionElement maxSuccessorElement = (IVfsVersionElement)
					m_versionsWithMultipleLineSuccessors.get(version.getCreatorWorkspaceName());

				// Only one element per workspace is kept: the one with the most line successors. A
				// tie keeps the element recorded first.
				if (
					maxSuccessorElement == null ||
					maxSuccessorElement.getLineSuccessors().size() < lineSuccSet.length)
				{
					m_versionsWithMultipleLineSuccessors.put(version.getCreatorWorkspaceName(), element);
				}
			}
			for (int i = 0; i < succRelationSet.length; ++i)
			{
				IVfsVersion successorVersion = m_versionHistory.getVersion(succRelationSet[i].getTargetVersionId());
				VfsVersionElement child = (VfsVersionElement) getElement(successorVersion);
				
				element.addSuccessor(child);
				// Only PRED_SUCC relations count as line successors. Every relation, including
				// BRANCH, still becomes an ordinary successor link.
				if (succRelationSet[i].getRelationType() == VfsVersionRelationType.PRED_SUCC)
				{
					element.addLineSuccessor(child);
				}
				child.addPredecessor(element);
			}
		}


		/**
		 * Collects the line successors of the given version and records a
		 * branch point for each of its branch successors.
		 * @param sourceVersion the version whose successors are examined
		 * @return the line successors of the version
		 */
		IVfsVersion [] GetLineSuccessorSetAndLocateBranchPoints(IVfsVersion sourceVersion)
		{
			ArrayList sourceVersionSet = new ArrayList();
			IVfsVersionRelation [] allSuccessorRelations;

			allSuccessorRelations = sourceVersion.getSuccessorRelationSet();
			if (allSuccessorRelations == null || allSuccessorRelations.length <= 0)
			{
				return NULL_VERSION_ARRAY;
			}
	
			for (int i = 0; i < allSuccessorRelations.length; ++i)
			{
				VfsVersionRelationType successorRelationType;

				successorRelationType = allSuccessorRelations[i].getRelationType();
				// Relations without a type are ignored. They become neither line successors nor
				// branch points.
				if (successorRelationType == null)
				{
					continue;
				}

				IVfsVersion successorVersion = m_versionHistory.getVersion(allSuccessorRelations[i].getTargetVersionId());
				if (successorRelationType == VfsVersionRelationType.BRANCH)
				{
					VfsBranchPoint existingBranchPoint;

					// 1st branch into the target workspace?
					if (m_branchPoints.get(successorVersion.getCreatorWorkspaceName()) == null)
					{
						m_branchPoints.put(
								successorVersion.getCreatorWorkspaceName(), 
								new VfsBranchPoint(
									sourceVersion, 
									successorVersion, 
									null, 
									String.valueOf(sourceVersion.getBranchSequenceNumber())));
					}

					// 2nd, 3rd, ... branch into the target workspace
					else
					{
						existingBranchPoint =
							(VfsBranchPoint) m_branchPoints.get(successorVersion.getCreatorWorkspaceName());
						// A later branch into the same workspace only adds a target. The source
						// version and source level stay those of the first branch found.
						existingBranchPoint.m_targetVersions.add(successorVersion);
					}
				}

				else if (successorRelationType == VfsVersionRelationType.PRED_SUCC)
				{
					sourceVersionSet.add(successorVersion);
				}
			}

			return (IVfsVersion []) sourceVersionSet.toArray(new IVfsVersion[sourceVersionSet.size()]);
		}


		public IVfsLevelIterator getLevelIterator()
		{
			return new VfsLevelIterator();
		}


		/**
		 * Walks the graph breadth-first from the root element and reports
		 * every link to the visitor. Only the root line does this.
		 * @param visitor The graph visitor representing the visiting class
		 */
		public void applyVisitor(IVfsLinkVisitor visitor)
		{
			// Only the root line walks the graph. Every element is reachable from its first root
			// element.
			if (m_parentLine != null) return;

			m_visitorNodes.clear();
			LinkedList queue = new LinkedList();
			queue.add(m_rootElements.get(0));

			while (!queue.isEmpty())
			{
				IVfsVersionElement from = (IVfsVersionElement) queue.removeFirst();

				for (Iterator it = from.getSuccessors().iterator(); it.hasNext(); )
				{
					IVfsVersionElement to = (IVfsVersionElement) it.next();

					// look at each relation between 2 versions
					IVfsVersionRelation [] versionRelations = from.getVersion().getSuccessorRelations(to.getVersion());

					for (int i = 0; i < versionRelations.length; ++i)
					{
						// Every relation between the same two versions is reported separately, so
						// parallel relations produce several callbacks.
						visitor.oneMoreLink(from, to, versionRelations[i]);
					}

					// Nodes are marked by URL in an outer-class map, so each node is queued at
					// most once even when it is reached along several paths.
					if (m_visitorNodes.get(to.getVersion().getUrl()) == null)
					{
						queue.add(to);
						m_visitorNodes.put(to.getVersion().getUrl(), to);
					}
				}
			}
		}


		private boolean isVisible(IVfsVersionRelation versionRelation)
		{
			if (versionRelation == null) return false;

			return true;
		}


		/**
		 * Returns the element to which the given version gets assigned in this
		 * graph. Associates the version with the existing node if it was already
		 * known or a new node if not.
		 *
		 * @param version the version to look up
		 * @return the element of the version
		 */
		IVfsVersionElement getElement(IVfsVersion version)
		{
			IVfsVersionElement elem;
			String key = createKey(version);

			// Elements are keyed by version URL, so each URL maps to exactly one node, and links
			// built earlier keep pointing at it.
			if (!m_allElements.containsKey(key))
			{
				elem = new VfsVersionElement(version);
				m_allElements.put(key, elem);
			}
			else
			{
				elem = (IVfsVersionElement) m_allElements.get(key);

				// reuse the existing node, but let it refer to the given version
				((VfsVersionElement)elem).setVersion(version);
			}

			return elem;
		}

		/**
		 * Returns URL.
		 * @param version the version
		 * @return the URL
		 */
		private String createKey(IVfsVersion version)
		{
			return version.getUrl();
		}


		class VfsLevelIterator implements IVfsLevelIterator
		{
			ArrayList currentLevelElements;
			int currentLevel;

			private VfsLevelIterator()
			{
			}

			public IVfsVersionElement [] nextLevel()
			{
				currentLevel++;

				if (currentLevelElements.isEmpty())
				{
					return new VfsVersionElement[0];
				}

				IVfsVersionElement [] elementSet =
					(IVfsVersionElement []) currentLevelElements.toArray(
							new VfsVersionElement[currentLevelElements.size()]);

				return elementSet;
			}


			public boolean hasNextLevel()
			{
				// advance to the line successors of the current level
				if (currentLevelElements != null)
				{
					ArrayList newList = new ArrayList();

					for (Iterator it = currentLevelElements.iterator();it.hasNext();)
					{
						ArrayList lineSuccessors =
							((IVfsVersionElement)it.next()).getLineSuccessors();

						// No duplicate check is made, so an element reached from two elements of
						// the same level appears twice in the next level.
						newList.addAll(lineSuccessors);
					}

					// replace level contents
					currentLevelElements = newList;
				}
				else
				{
					currentLevelElements = new ArrayList();
					// The first call only loads the root elements. nextLevel then increments the
					// counter before returning them.
					currentLevel = m_startLevel;

					// obtain first level
					currentLevelElements.addAll(m_rootElements);
				}

				return !currentLevelElements.isEmpty();
			}

			public int getCurrentLevel()
			{
				return currentLevel;
			}
		}


		/**
		 * Bookmarks the source and target points involved in a fork from a
		 * supplied source point.
		 */
		class VfsBranchPoint implements IVfsBranchPoint
		{
			private final IVfsVersion m_sourceVersion;
			private final ArrayList m_targetVersions;
			private IVfsLineOfDescent m_targetDescentLine;
			private final int m_sourceLevel;

			VfsBranchPoint(
					IVfsVersion source, 
					IVfsVersion target, 
					IVfsLineOfDescent targetLine, 
					String srcLevel)
			{
				m_sourceVersion = source;
				m_targetVersions = new ArrayList();
				m_targetVersions.add(target);
				// The target line is still unknown at this point. It is set once the child line
				// has been built.
				m_targetDescentLine = targetLine;
				m_sourceLevel = new Integer(srcLevel).intValue();
			}

			public int getSourceLevel() { return m_sourceLevel; }
			public IVfsVersion getSourceVersion() { return m_sourceVersion; }

			public IVfsVersion [] getTargetVersions()
			{
				return (IVfsVersion []) m_targetVersions.toArray(new IVfsVersion[m_targetVersions.size()]);
			}

			public IVfsLineOfDescent getTargetLineOfDescent() { return m_targetDescentLine; }
			void setTargetLineOfDescent(IVfsLineOfDescent targetLineOfDescent) { m_targetDescentLine = targetLineOfDescent; }
		}


		/**
		 * Returns all branch points of the graph.
		 */
		public IVfsBranchPoint [] getBranchPoints()
		{
			return (IVfsBranchPoint [])
				m_branchPoints.values().toArray(
						new IVfsBranchPoint[m_branchPoints.size()]);
		}


		public int getContainedDisplacements()
		{
			return m_containedDisplacements;
		}


		public void setContainedDisplacements(int displacement)
		{
			m_containedDisplacements = displacement;
		}
		


		/**
		 * Returns the parent line of this line of development, if applicable.
		 *
		 * @return the parent line, or null for the root line
		 */
		public IVfsLineOfDescent getParentLine()
		{
			return m_parentLine;
		}


		/**
		 * Returns the elements this line starts with.
		 *
		 * @return the root elements of this line
		 */
		public IVfsVersionElement [] getRootElements()
		{
			return (IVfsVersionElement [])
				m_rootElements.toArray(new IVfsVersionElement[m_rootElements.size()]);
		}

		public int getStartDisplacement()
		{
			return m_startDisplacement;
		}

		void pushStartDisplacement(int pushCount)
		{
			m_startDisplacement += pushCount;
		}

		public int getStartLevel()
		{
			return m_startLevel;
		}

		public String getWorkspaceName()
		{
			return m_workspaceName;
		}


		class VfsVersionElement implements IVfsVersionElement
		{
			private IVfsVersion version;
			private final ArrayList predecessors;
			private final ArrayList successors;
			private final ArrayList lineSuccessors;
			private int level;
			private int displacement;
			private Object arbitraryData;


			VfsVersionElement()
			{
				predecessors = new ArrayList(3);
				successors = new ArrayList(3);
				lineSuccessors = new ArrayList(3);
			}

			VfsVersionElement(IVfsVersion version)
			{
				this();
				this.version = version;
			}


			void addPredecessor(IVfsVersionElement elem)
			{
				// Links are unique per element. Adding the same predecessor again does nothing.
				for (int i = 0; i < predecessors.size(); ++i)
				{
					if (predecessors.get(i).equals(elem))
					{
						return;
					}
				}

				predecessors.add(elem);
			}


			void addSuccessor(IVfsVersionElement elem)
			{
				for (int i = 0; i < successors.size(); ++i)
				{
					if (successors.get(i).equals(elem))
					{
						return;
					}
				}

				successors.add(elem);
			}


			void addLineSuccessor(IVfsVersionElement elem)
			{
				// Versions that are not open go to the front of the list and open ones go to the
				// end. Unlike addSuccessor, this method does not skip duplicates.
				if (!elem.getVersion().isOpen())
				{
					lineSuccessors.add(0, elem);
				}
				else
				{
					lineSuccessors.add(elem);
				}
			}


			public void setLevel(int level)
			{
				this.level = level;
			}


			public void setDisplacement(int displacement)
			{
				this.displacement = displacement;
			}


			public IVfsVersion getVersion()
			{
				return version;
			}


			void setVersion(IVfsVersion version)
			{
				this.version = version;
			}


			public void setUIElement(Object data)
			{
				this.arbitraryData = data;
			}


			public Object getUIElement()
			{
				return this.arbitraryData;
			}


			public ArrayList getLineSuccessors()
			{
				return lineSuccessors;
			}


			public ArrayList getSuccessors()
			{
				return successors;
			}


			public ArrayList getPredecessors()
			{
				return predecessors;
			}
		}
	}
}
