/*
 * Caches, per repository root, which optional server functionalities are available and with which
 * options, and refreshes each entry once it expires. getFunctionalityOptions is the entry point.
 * When the last retrieval for a functionality is stale or missing, it asks the repository options
 * service using the root locator's connection template id, records the retrieval time and rebuilds
 * that functionality's option set. It then returns the cached options or a shared empty map.
 * Functionalities and options are fixed singleton instances, so the maps compare them by identity.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.IRepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryOptions;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class VfsRepositoryOptions
{
    /**
     * Known options of the activity query report, each a single instance created in the static
     * block.
     */
    static class ActivityQueryOption
    {

        static ActivityQueryOption CONTAINS_FILES;
        private String m_name;

        String getName()
        {
            return m_name;
        }

        private ActivityQueryOption(String option)
        {
            m_name = option;
        }

        /**
         * Maps a server option string to its instance; any unrecognised name gives null.
         */
        static ActivityQueryOption getOptionForName(String optionName)
        {
            if(CONTAINS_FILES.getName().equals(optionName))
                return CONTAINS_FILES;
            else
                return null;
        }

        static 
        {
            CONTAINS_FILES = new ActivityQueryOption("contains-files");
        }
    }

    static class ListCollectionReportOption
    {

        static ListCollectionReportOption END_OF_RESPONSE_RESOURCE;
        static ListCollectionReportOption ISN;
        static ListCollectionReportOption PATTERNS;
        static ListCollectionReportOption HIDE_FOLDERS;
        private String m_name;

        String getName()
        {
            return m_name;
        }

        private ListCollectionReportOption(String option)
        {
            m_name = option;
        }

        /**
         * Unknown names return null, and addFunctionality then drops them.
         */
        static ListCollectionReportOption getOptionForName(String optionName)
        {
            if(END_OF_RESPONSE_RESOURCE.getName().equals(optionName))
                return END_OF_RESPONSE_RESOURCE;
            if(PATTERNS.getName().equals(optionName))
                return PATTERNS;
            if(ISN.getName().equals(optionName))
                return ISN;
            if(HIDE_FOLDERS.getName().equals(optionName))
                return HIDE_FOLDERS;
            else
                return null;
        }

        static 
        {
            END_OF_RESPONSE_RESOURCE = new ListCollectionReportOption("end-of-response-resource");
            ISN = new ListCollectionReportOption("isn");
            PATTERNS = new ListCollectionReportOption("patterns");
            HIDE_FOLDERS = new ListCollectionReportOption("hide-folders");
        }
    }

    /**
     * Pairs the server's functionality name with a readable task phrase that is used only in error
     * messages.
     */
    static class Functionality
    {

        private String m_name;
        static Functionality ACTIVITY_QUERY;
        private String m_task;
        static Functionality LIST_COLLECTION_REPORT;

        String getName()
        {
            return m_name;
        }

        String getTask()
        {
            return m_task;
        }

        private Functionality(String functionality, String task)
        {
            m_name = functionality;
            m_task = task;
        }

        static 
        {
            ACTIVITY_QUERY = new Functionality("activity-query-report", "retrieval of activities");
            LIST_COLLECTION_REPORT = new Functionality("list-collection-report", "mass retrieval of resources");
        }
    }


    /**
     * The expiration time is compared against System.currentTimeMillis differences, so it is in
     * milliseconds.
     */
    VfsRepositoryOptions(IVfsRemoteLocator repositoryRootLocator, int expirationTime)
    {
        m_repositoryFunctionalities = new HashMap();
        m_repositoryFunctionalityRetrieval = new HashMap();
        m_repositoryRootLocator = repositoryRootLocator;
        m_expirationTime = expirationTime;
    }

    IVfsRemoteLocator getRepositoryRootLocator()
    {
        return m_repositoryRootLocator;
    }

    int getExpirationTime()
    {
        return m_expirationTime;
    }

    void setExpirationTime(int expirationTime)
    {
        m_expirationTime = expirationTime;
    }

    /**
     * Stores the retrieval date and clears the old options before anything else. Even with no
     * reported options, or an unhandled functionality, the entry then counts as fresh and lookups
     * yield the empty map until it expires. Options are stored as option-to-itself, acting as a
     * set, so duplicates collapse.
     */
    private void addFunctionality(Functionality functionality, String functionalityOptions[], Date retrievalDate)
    {
        m_repositoryFunctionalityRetrieval.put(functionality, retrievalDate);
        m_repositoryFunctionalities.remove(functionality);
        if(functionalityOptions == null || functionalityOptions.length == 0)
            return;
        HashMap options = new HashMap(functionalityOptions.length);
        if(functionality == Functionality.LIST_COLLECTION_REPORT)
        {
            for(int i = 0; i < functionalityOptions.length; i++)
            {
                ListCollectionReportOption option = ListCollectionReportOption.getOptionForName(functionalityOptions[i]);
                if(option != null)
                    options.put(option, option);
            }

        } else
        if(functionality == Functionality.ACTIVITY_QUERY)
        {
            for(int i = 0; i < functionalityOptions.length; i++)
            {
                ActivityQueryOption option = ActivityQueryOption.getOptionForName(functionalityOptions[i]);
                if(option != null)
                    options.put(option, option);
            }

        } else
        {
            // Other functionalities keep no options; only the retrieval date recorded above
            // remains.
            return;
        }
        m_repositoryFunctionalities.put(functionality, options);
    }

    private boolean isFunctionalityRetrievalUpToDate(Functionality functionality)
    {
        // Example: with an expiration of 3600000 and a retrieval 10 minutes ago, the retrieval
        // time is greater than now minus 3600000, so the entry is up to date. An entry that was
        // never retrieved is always stale. With an expiration of 0, the entry is fresh only if the
        // clock has moved back since retrieval.
        Date functionalityRefreshingDate = (Date)m_repositoryFunctionalityRetrieval.get(functionality);
        if(functionalityRefreshingDate != null)
        {
            long now = System.currentTimeMillis();
            long expirationTimeHoursBack = now - (long)getExpirationTime();
            if(functionalityRefreshingDate.getTime() > expirationTimeHoursBack)
                return true;
        }
        return false;
    }

    private Map pureGetFunctionalityOptions(Functionality functionality)
    {
        Map options = (Map)m_repositoryFunctionalities.get(functionality);
        // Returns the shared static EMPTY_FUNCTIONALITY_OPTIONS when nothing is stored. That map
        // is mutable and shared by all instances, so callers must not modify it.
        return options == null || options.size() <= 0 ? EMPTY_FUNCTIONALITY_OPTIONS : options;
    }

    Map getFunctionalityOptions(Functionality functionality)
        throws VfsException
    {
        if(!isFunctionalityRetrievalUpToDate(functionality))
        {
            IRepositoryOptions dvOptions = RepositoryOptionsAccess.getInstance();
            IRepositoryFunctionality dvRepositoryFunctionality;
            try
            {
                // If the call fails, the cache is left untouched and the next call retries. The
                // message embeds the task, for example "...for retrieval of activities failed:
                // ...".
                dvRepositoryFunctionality = dvOptions.getFunctionality(getRepositoryRootLocator().getConnectionTemplateId(), functionality.getName());
            }
            catch(VcmFailure vcmFailure)
            {
                throw new VfsException((new StringBuffer()).append("Getting the available server functionality for ").append(functionality.getTask()).append(" failed: ").append(vcmFailure.getMessage()).toString(), vcmFailure);
            }
            Date now = new Date();
            // A functionality the server does not report gives null options. It is still recorded
            // as retrieved, with no options.
            String functionalityOptions[] = dvRepositoryFunctionality == null ? null : dvRepositoryFunctionality.getOptions();
            addFunctionality(functionality, functionalityOptions, now);
        }
        return pureGetFunctionalityOptions(functionality);
    }

    /**
     * Maps each Functionality to its option set; m_repositoryFunctionalityRetrieval maps it to the
     * Date of its last retrieval.
     */
    private HashMap m_repositoryFunctionalities;
    private HashMap m_repositoryFunctionalityRetrieval;
    private int m_expirationTime;
    private IVfsRemoteLocator m_repositoryRootLocator;
    private static final Map EMPTY_FUNCTIONALITY_OPTIONS = new HashMap();

}
