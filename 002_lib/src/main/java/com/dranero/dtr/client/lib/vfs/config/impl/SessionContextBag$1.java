/*
 * Declares an empty package-private class that has no fields, constructors or methods.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

class SessionContextBag$1 {}
