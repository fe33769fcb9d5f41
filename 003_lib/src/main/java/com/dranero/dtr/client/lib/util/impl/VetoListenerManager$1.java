/*
 * Empty package-private class with no members or behavior.
 */
package com.dranero.dtr.client.lib.util.impl;

class VetoListenerManager$1 {}
