/*
 * Declares an empty package-private class with no fields, methods or behavior of its own.
 */
package com.dranero.dtr.client.lib.vfs.impl;

class FolderUtil$1 {}
