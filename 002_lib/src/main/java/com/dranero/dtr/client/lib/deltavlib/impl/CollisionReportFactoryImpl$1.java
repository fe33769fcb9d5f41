/*
 * Declares an empty package-private class with no members.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

class CollisionReportFactoryImpl$1 {
}
