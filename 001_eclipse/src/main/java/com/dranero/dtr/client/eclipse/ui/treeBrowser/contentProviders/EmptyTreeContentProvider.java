/*
 * Base tree content provider that subclasses extend by overriding two hooks: getChildren first
 * asks isChildrenApplicable and only then calls getMyChildren, and by default both give nothing,
 * so the base class shows an empty tree. getElements always answers the shared empty array and
 * getParent always null unless a subclass overrides it. inputChanged records the viewer input,
 * which getCurrentVfsManager later reads back. The sort helpers sort the caller's array in place
 * with Arrays.sort and return that same array, and their comparators throw IllegalStateException
 * when a sort key can't be obtained.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * A tree content provider that does no content generation. Parents
 * are <code>null</code> and no elements or children are provided.
 */

public class EmptyTreeContentProvider implements ITreeContentProvider {
	
	/**
	 * Logging location used when a VfsException caught inside a comparator is written to the log.
	 */
	private static final Location LOCATION = Location.getLocation(EmptyTreeContentProvider.class);
	
	/**
	 * Created on the first call of getEmptyChildren and then handed to every caller, so all empty
	 * results share one zero-length array.
	 */
	private static Object[] myEmptyChildren = null;
	/**
	 * Last input given to inputChanged; null until the viewer first sets an input.
	 */
	private Object m_currentViewerInput;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) {
		// The hook is checked first, so getMyChildren only receives elements a subclass has
		// accepted and may cast them without checking; ConfigurableCollisionProvider, for example,
		// casts straight to IVfsWorkspace.
		if (!isChildrenApplicable(parentElement))
			return getEmptyChildren();
		return getMyChildren(parentElement);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		// No parent relation in the base class; subclasses that can walk upward override this.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		// Answered from the hook alone, without fetching children, so an accepted element shows as
		// expandable even when getMyChildren later returns zero entries.
		return isChildrenApplicable(element);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// No top-level elements are offered, whatever the input is.
		return getEmptyChildren();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Only the new input is kept; the viewer and the old input are not used.
		m_currentViewerInput = newInput;
	}

	/**
	 * Static method returning an empty array of children.
	 * 
	 * @return empty array
	 */
	public static Object[] getEmptyChildren() {
		// Lazy creation on first use; later calls return the same instance.
		if (myEmptyChildren == null)
			myEmptyChildren = new Object[0];
		return myEmptyChildren;
	}

	/**
	 * Return true iff the parent object should have children represented in
	 * the treeviewer.
	 * 
	 * @param parentElement The parent object
	 * @return
	 * 	True if there are children objects to represent.
	 */
	protected boolean isChildrenApplicable(Object parentElement) {
		// Default of false makes getChildren return the empty array for every element.
		return false;
	}

	/**
	 * Answer the collection of children to put in the Tree browser.
	 * 
	 * @param parentObject 	The parent object
	 * @return 
	 *		The collection of children objects.
	 */
	protected Object[] getMyChildren(Object parentObject) {
		// Reached only when a subclass accepts an element in isChildrenApplicable but doesn't
		// override this method.
		return EmptyTreeContentProvider.getEmptyChildren();
	}

	/**
	 * Sorts the elements given an array of objects which are sorted by path ascending.
	 * 
	 * Versions are compared by their string representation.
	 * 
	 * @param elements The elements to sort.
	 */
	protected Object[] sortElementsAscendingByPath(Object[] elements) {
		// A null array is logged as a warning and returned unsorted rather than passed to
		// Arrays.sort.
		if (elements == null) {
			Logbook.getWarnChapter().println("Tree objects in sortElementsAscendingByPath is <null>."); //$NON-NLS-1$
			Logbook.getWarnChapter().flush();
			return elements;
		}
        // Sorts in place: the returned array is the same object that was passed in.
        Arrays.sort(elements, new Comparator() {
			public int compare(Object elm1, Object elm2) {
				// A null entry stops the whole sort; the exception leaves Arrays.sort and reaches
				// the caller.
				if (elm1 == null || elm2 == null) {
					Logbook.getWarnChapter().println("Argument in sortElementsAscendingByPath.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> arguments."); //$NON-NLS-1$
				}
				String stringElm1 = null;
				String stringElm2 = null;
				// Only the type of elm1 is tested and elm2 is cast to the same type, so the array
				// is expected to hold elements of one kind.
				if (elm1 instanceof IVfsFolderItem) {
					try {

						// An activity-recorded item sorts by its workspace-relative path, any
						// other folder item by its browse path, and toString is the fallback when
						// either path is null.
						if (((IVfsFolderItem)elm1).asActivityRecordedFolderItem() != null)
							stringElm1 = ((IVfsFolderItem)elm1).asActivityRecordedFolderItem().getWorkspaceRelativePath();
						else
							stringElm1 = ((IVfsFolderItem)elm1).getBrowsePath();
						
						if (((IVfsFolderItem)elm2).asActivityRecordedFolderItem() != null)
							stringElm2 = ((IVfsFolderItem)elm2).asActivityRecordedFolderItem().getWorkspaceRelativePath();
						else
							stringElm2 = ((IVfsFolderItem)elm2).getBrowsePath();						
					
						if (stringElm1 == null)
							stringElm1 = elm1.toString();
						if (stringElm2 == null)
							stringElm2 = elm2.toString();
						
					} catch (VfsException x) {
						// After a VfsException the keys are left null, so the check below turns
						// the failure into an IllegalStateException.
						Logbook.getErrorChapter().println("Getting browse path failed: " + x.getMessage());								 //$NON-NLS-1$
						LogUtil.logCaughtException(LOCATION, x);						
					}
				} else if (elm1 instanceof IVfsVersion) {
					// Versions are compared by their toString text.
					stringElm1 = ((IVfsVersion)elm1).toString();
					stringElm2 = ((IVfsVersion)elm2).toString();
				}
				
				// Elements that are neither folder items nor versions leave both keys null, so an
				// array of other types can't be sorted here.
				if (stringElm1 == null || stringElm2 == null) {
					Logbook.getWarnChapter().println("Argument's toString in sortElementsAscendingByPath.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> toString'ed arguments."); //$NON-NLS-1$
				}
				// Case is ignored, so "Src/B" sorts after "src/a" because 'b' comes after 'a'.
				return stringElm1.compareToIgnoreCase(stringElm2);
			}
        });
        return elements;       
	}
	
	/**
	 * Like sortElementsAscendingByPath, but also takes activity elements and can sort in either
	 * direction.
	 */
	protected Object[] sortElementsByPath(Object[] elements, final boolean isAscending) {
		if (elements == null) {
			Logbook.getWarnChapter().println("Tree objects in sortElementsAscendingByPath is <null>."); //$NON-NLS-1$
			Logbook.getWarnChapter().flush();
			return elements;
		}
        Arrays.sort(elements, new Comparator() {
			public int compare(Object elm1, Object elm2) {
				if (elm1 == null || elm2 == null) {
					Logbook.getWarnChapter().println("Argument in sortElementsAscendingByPath.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> arguments."); //$NON-NLS-1$
				}
				String stringElm1 = null;
				String stringElm2 = null;
				if (elm1 instanceof IVfsFolderItem || elm1 instanceof IVfsActivityElement) {
					// An activity element is resolved to its recorded folder item; when that is
					// null the element's version is used instead.
					IVfsFolderItem fiElm1 = elm1 instanceof IVfsFolderItem ? (IVfsFolderItem)elm1 : ((IVfsActivityElement)elm1).getAsActivityRecordedFolderItem(); 
					IVfsFolderItem fiElm2 = elm2 instanceof IVfsFolderItem ? (IVfsFolderItem)elm2 : ((IVfsActivityElement)elm2).getAsActivityRecordedFolderItem(); 
					
					stringElm1 = fiElm1 != null ? getPathOfFolderItem(fiElm1) : ((IVfsActivityElement)elm1).getAsVersion().toString();
					stringElm2 = fiElm2 != null ? getPathOfFolderItem(fiElm2) : ((IVfsActivityElement)elm2).getAsVersion().toString();						
					// A leading ".../" is dropped so that ".../src/A.java" sorts as "src/A.java"
					// among paths without that prefix.
					if (stringElm1.startsWith(".../")) //$NON-NLS-1$
						stringElm1 = stringElm1.substring(".../".length());  //$NON-NLS-1$
					if (stringElm2.startsWith(".../")) //$NON-NLS-1$
						stringElm2 = stringElm2.substring(".../".length());  //$NON-NLS-1$
				} else if (elm1 instanceof IVfsVersion) {
					stringElm1 = ((IVfsVersion)elm1).toString();
					stringElm2 = ((IVfsVersion)elm2).toString();
				}
				
				if (stringElm1 == null || stringElm2 == null) {
					Logbook.getWarnChapter().println("Argument's toString in sortElementsAscendingByPath.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> toString'ed arguments."); //$NON-NLS-1$
				}
				// Descending order is the negated ascending comparison.
				return isAscending ? stringElm1.compareToIgnoreCase(stringElm2) : - stringElm1.compareToIgnoreCase(stringElm2);
			}

			// Returns null if the path lookup throws VfsException, which the caller's null check
			// then turns into IllegalStateException.
			private String getPathOfFolderItem(IVfsFolderItem fiElm1) {
				String stringElm1 = null;
				try {

					if (fiElm1.asActivityRecordedFolderItem() != null)
						stringElm1 = fiElm1.asActivityRecordedFolderItem().getWorkspaceRelativePath();
					else
						stringElm1 = fiElm1.getBrowsePath();
					
					if (stringElm1 == null)
						stringElm1 = fiElm1.toString();
					
				} catch (VfsException x) {
					Logbook.getErrorChapter().println("Getting browse path failed: " + x.getMessage());								 //$NON-NLS-1$
					LogUtil.logCaughtException(LOCATION, x);						
				}
				return stringElm1;
			}
        });
        return elements;       
	}

	/**
	 * Sorts the elements given an array of objects which are sorted by date descending.
	 * 
	 * @param elements The elements to sort.
	 */
	protected Object[] sortElementsDescendingByDate(Object[] elements) {
		// A null array is logged and returned unsorted.
		if (elements == null) {
			Logbook.getWarnChapter().println("Tree objects in sortElementsDescendingByDate is <null>."); //$NON-NLS-1$
			Logbook.getWarnChapter().flush();
			return elements;
		}	
		Arrays.sort(elements, new Comparator() {
			public int compare(Object elm1, Object elm2) {
				if (elm1 == null || elm2 == null) {
					Logbook.getWarnChapter().println("Argument in sortElementsDescendingByDate.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> arguments."); //$NON-NLS-1$
				}
				Date date1 = null;
				Date date2 = null;
				
				// Only activities carry dates here; for any other element both dates stay null and
				// the comparison below throws.
				if (elm1 instanceof IVfsActivity) {
					try {
						// The checked-in date is preferred; the creation date is used when no
						// checked-in date is set.
						date1 = ((IVfsActivity)elm1).getCheckedInDate();
						if (date1 == null)
							date1 = ((IVfsActivity)elm1).getCreationDate();
	
						date2 = ((IVfsActivity)elm2).getCheckedInDate();
						if (date2 == null)
							date2 = ((IVfsActivity)elm2).getCreationDate();
					} catch (VfsException x) {
						LogUtil.logCaughtException(LOCATION, x);
					}
				}
				
				if (date1 == null || date2 == null) {
					Logbook.getWarnChapter().println("Argument's toString in sortElementsDescendingByDate.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> toString'ed arguments."); //$NON-NLS-1$
				}
				// The comparison is negated so newer dates come first: with date1 on the 2nd and
				// date2 on the 1st, compareTo gives a positive value, negated to negative, so
				// date1 sorts ahead.
				return -date1.compareTo(date2);
			}
        });
        return elements;
	}

	/**
	 * Sorts the elements given an array of objects by date, ascending or descending.
	 * 
	 * @param elements The elements to sort.
	 */
	protected Object[] sortElementsByDate(Object[] elements, final boolean isAscending) {
		// Same date keys as sortElementsDescendingByDate, but the direction is chosen by
		// isAscending.
		if (elements == null) {
			Logbook.getWarnChapter().println("Tree objects in sortElementsDescendingByDate is <null>."); //$NON-NLS-1$
			Logbook.getWarnChapter().flush();
			return elements;
		}	
		Arrays.sort(elements, new Comparator() {
			public int compare(Object elm1, Object elm2) {
				if (elm1 == null || elm2 == null) {
					Logbook.getWarnChapter().println("Argument in sortElementsDescendingByDate.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> arguments."); //$NON-NLS-1$
				}
				Date date1 = null;
				Date date2 = null;
				
				// Activities fall back from checked-in to creation date; other element types leave
				// both dates null and end in IllegalStateException.
				if (elm1 instanceof IVfsActivity) {
					try {
						date1 = ((IVfsActivity)elm1).getCheckedInDate();
						if (date1 == null)
							date1 = ((IVfsActivity)elm1).getCreationDate();
	
						date2 = ((IVfsActivity)elm2).getCheckedInDate();
						if (date2 == null)
							date2 = ((IVfsActivity)elm2).getCreationDate();
					} catch (VfsException x) {
						LogUtil.logCaughtException(LOCATION, x);
					}
				}
				
				if (date1 == null || date2 == null) {
					Logbook.getWarnChapter().println("Argument's toString in sortElementsDescendingByDate.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> toString'ed arguments."); //$NON-NLS-1$
				}
				// Ascending puts older dates first; descending negates the result so the newest
				// comes first.
				return isAscending ? date1.compareTo(date2) : - date1.compareTo(date2);
			}
        });
        return elements;
	}

	/**
	 * Sorts the elements given an array of objects which are sorted by name ascending.
	 * 
	 * @param elements The elements to sort.
	 */
	protected Object[] sortElementsAscendingByName(Object[] elements) {
		// A null array is logged and returned unsorted.
		if (elements == null) {
			Logbook.getWarnChapter().println("Tree objects in sortElementsAscendingByName is <null>."); //$NON-NLS-1$
			Logbook.getWarnChapter().flush();
			return elements;
		}	
		Arrays.sort(elements, new Comparator() {
			/* (non-Javadoc)
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			public int compare(Object elm1, Object elm2) {
				if (elm1 == null || elm2 == null) {
					Logbook.getWarnChapter().println("Argument in sortElementsAscendingByName.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> arguments."); //$NON-NLS-1$
				}
				String stringElm1 = null;
				String stringElm2 = null;
				// Only activities have a name key here, their display name; any other element ends
				// in IllegalStateException.
				if (elm1 instanceof IVfsActivity) {
					try {
						stringElm1 = ((IVfsActivity)elm1).getDisplayName();
						stringElm2 = ((IVfsActivity)elm2).getDisplayName();
					} catch (VfsException x) {
						LogUtil.logCaughtException(LOCATION, x);
					}
				}
				
				if (stringElm1 == null || stringElm2 == null) {
					Logbook.getWarnChapter().println("Argument's toString in sortElementsAscendingByName.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> toString'ed arguments."); //$NON-NLS-1$
				}
				// Display names compare without regard to case.
				return stringElm1.compareToIgnoreCase(stringElm2);
			}
        });
        return elements;
	}

	/**
	 * Sorts the elements given an array of objects by name, ascending or descending.
	 * 
	 * @param elements The elements to sort.
	 */
	protected Object[] sortElementsByName(Object[] elements, final boolean isAscending) {
		if (elements == null) {
			Logbook.getWarnChapter().println("Tree objects in sortElementsAscendingByName is <null>."); //$NON-NLS-1$
			Logbook.getWarnChapter().flush();
			return elements;
		}	
		Arrays.sort(elements, new Comparator() {
			/* (non-Javadoc)
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			public int compare(Object elm1, Object elm2) {
				if (elm1 == null || elm2 == null) {
					Logbook.getWarnChapter().println("Argument in sortElementsAscendingByName.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> arguments."); //$NON-NLS-1$
				}
				String stringElm1 = null;
				String stringElm2 = null;
				// Activities are checked first, then folder items and activity elements, then
				// versions; other types leave the keys null.
				if (elm1 instanceof IVfsActivity) {
					try {
						stringElm1 = ((IVfsActivity)elm1).getDisplayName();
						stringElm2 = ((IVfsActivity)elm2).getDisplayName();
					} catch (VfsException x) {
						LogUtil.logCaughtException(LOCATION, x);
					}
				} else if (elm1 instanceof IVfsFolderItem || elm1 instanceof IVfsActivityElement) {
					IVfsFolderItem fiElm1 = elm1 instanceof IVfsFolderItem ? (IVfsFolderItem)elm1 : ((IVfsActivityElement)elm1).getAsActivityRecordedFolderItem(); 
					IVfsFolderItem fiElm2 = elm2 instanceof IVfsFolderItem ? (IVfsFolderItem)elm2 : ((IVfsActivityElement)elm2).getAsActivityRecordedFolderItem(); 
					
					// A folder item sorts by its name; an activity element without a recorded
					// folder item sorts by its version's display name.
					stringElm1 = fiElm1 != null ? fiElm1.getName() : ((IVfsActivityElement)elm1).getAsVersion().getDisplayName();
					stringElm2 = fiElm2 != null ? fiElm2.getName() : ((IVfsActivityElement)elm2).getAsVersion().getDisplayName();						
				} else if (elm1 instanceof IVfsVersion) {
					stringElm1 = ((IVfsVersion)elm1).getDisplayName();
					stringElm2 = ((IVfsVersion)elm2).getDisplayName();
				}
				
				if (stringElm1 == null || stringElm2 == null) {
					Logbook.getWarnChapter().println("Argument's toString in sortElementsAscendingByName.compare is <null>."); //$NON-NLS-1$
					Logbook.getWarnChapter().flush();
					throw new IllegalStateException("Can't compare <null> toString'ed arguments."); //$NON-NLS-1$
				}
				// Descending order negates the case-insensitive comparison.
				return isAscending ? stringElm1.compareToIgnoreCase(stringElm2) : - stringElm1.compareToIgnoreCase(stringElm2);
			}
        });
        return elements;
	}
	
	/**
	 * Returns the plugin's preference store.
	 *
	 * @return the preference store
	 */
	protected IPreferenceStore getPreferenceStore() {
		// Preferences come from the running plugin instance's store.
		return BluebirdPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Returns currently used Vfs manager as it is set during inputChanged() invocation.
	 *
	 * @return the current Vfs manager.
	 */
	protected IVersionedFileSystemManager getCurrentVfsManager() {
		// Null whenever the current input is not a manager, including before any input has been
		// set.
		return m_currentViewerInput instanceof IVersionedFileSystemManager
							? (IVersionedFileSystemManager)m_currentViewerInput
							: null;
	}

	/**
	 * Returns the date the given number of calendar days back from now.
	 *
	 * @param daysBack number of days.
	 * @return date from.
	 */
	protected Date getFromDate(int daysBack) {
		  // Starts from the current moment, so the returned date keeps the present time of day.
		  final Calendar calendar = Calendar.getInstance();
		  calendar.setTime(new Date());
		  // Leniency lets a day value below one roll back into earlier months instead of being
		  // rejected.
		  calendar.setLenient(true);
		  int day = calendar.get(Calendar.DATE);
		  // Example: on March 3 with daysBack 5, the day becomes -2, which a lenient calendar
		  // resolves to February 26 in a non-leap year.
		  calendar.set(Calendar.DATE, day - daysBack);
		  return calendar.getTime();		
	}
}
