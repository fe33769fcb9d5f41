/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

class WorkspaceImpl$1 {}
