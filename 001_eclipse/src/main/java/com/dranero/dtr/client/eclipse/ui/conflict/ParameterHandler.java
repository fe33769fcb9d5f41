package com.dranero.dtr.client.eclipse.ui.conflict;

import java.util.HashMap;

/**
 * Handles parameters for external merge.
 *
 */
public class ParameterHandler {
    
    // parameters for Diff/Merge tools
    private static final String TYPE_ARAXIS_TEMPLATE = "/wait %2 %3 %4"; // NOI18N
    /**
     * An empty template makes executeMerge fall back to its default "%1 %2 %4".
     */
    private static final String  TYPE_ARAXIS_3WAY_TEMPLATE = ""; // NOI18N
    /**
     * Placeholders follow decodeParameters: %1 base, %2 active, %3 colliding, %4 merged.
     */
    private static final String TYPE_ARAXIS_3WAY_TEMPLATE_INTEGRATE = "%1 %3 %4"; // NOI18N
    private static final String TYPE_ARAXIS_3WAY_TEMPLATE_CHECKIN = "%1 %2 %4"; // NOI18N
    private static final String TYPE_PERFORCE_3WAY_TEMPLATE = "%1 %2 %3 %4"; // NOI18N
    private static final String TYPE_GUIFFY_TEMPLATE = "-bxt -d %2 %4"; // NOI18N

    /**
     * Returns parameter template for diff/merge tool.
     * @param type Type of diff/merge tool.
     * @return template for diff/merge tool as String.
     */
    public static String getParameterTemplate(String type) {
        // An unknown type yields an empty string rather than null.
        Object template = fParameters.get(type);
        if (template == null)
            return "";
        return (String) template;
    }

    /**
     * Returns the parameter template to use for the given collision; currently unchanged. 
     * @param collision collision/object for witch the command is run.
     * @return parameter template as String.
     */
    public static String getParametersModification(String type, String template, Object collision) {
                
        String param = template;
                
        return param;        
    }
    
    public static boolean isParameterAvailable(String type) {
        // Every type is treated as available.
        return true;
    }

    /**
     * Returns all types of handled parameters.
     * @return Parameter types.
     */
    public static String[] getAllParameterTypes() {
        
        return (String[]) fParameters.keySet().toArray(new String[fParameters.keySet().size()]);
    }

    /**
     * Keys are parameter type names and values are their template strings.
     */
    private static HashMap fParameters = new HashMap();
}
