package com.dranero.dtr.client.lib.vfs.impl;

/* Synthetic class */ class VfsListenerHandler$1
{

}
