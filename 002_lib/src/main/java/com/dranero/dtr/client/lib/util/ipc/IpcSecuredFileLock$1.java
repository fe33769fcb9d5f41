/*
 * Empty package-private class with no fields or methods.
 */
package com.dranero.dtr.client.lib.util.ipc;

class IpcSecuredFileLock$1 {
}
