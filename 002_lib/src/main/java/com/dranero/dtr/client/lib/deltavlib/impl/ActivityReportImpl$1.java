/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

class ActivityReportImpl$1 {}
