/*
 * Empty package-private class that declares no fields and no methods.
 */
package com.dranero.dtr.client.lib.vfs.impl;

class VfsVersionSetGroupType$1 {}
