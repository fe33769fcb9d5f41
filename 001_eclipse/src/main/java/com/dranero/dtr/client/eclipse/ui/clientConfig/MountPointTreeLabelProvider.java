/*
 * Labels and icons for the mount point tree. A connection template shows its URL, and a mount
 * point shows a fixed caption. The remote and local path nodes show their trimmed paths. Both path
 * nodes get an empty-image folder icon from DAVDecorator, marked server-only or local-only.
 * Templates and mount points use configuration images, and any other element gets null.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.eclipse.ui.DAVDecorator;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.config.IMountPoint;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class MountPointTreeLabelProvider extends LabelProvider {
  private static final String NODE_LABEL_MOUNT_POINT = "Mount Point";

  MountPointTreeLabelProvider() {
  }

  public Image getImage(Object element) {
    if(element instanceof IConnectionTemplate) {
      return ClientConfigurationUtil.getConfigImage("reposerver.gif");
    }
    else if(element instanceof IMountPoint) {
      return ClientConfigurationUtil.getConfigImage("mountPoint.gif");
    }
    else if(element instanceof MountPointRemotePath) {
      // The remote and local nodes differ only in the location state handed to the decorator.
      return DAVDecorator.decorateFolderItem(LayoutHelper.EMPTY_IMAGE.getImage(),
                                             false,
                                             null,
                                             VfsFolderItemLocationState.SERVER_ONLY,
                                             null,
                                             null,
                                             null);
    }
    else if(element instanceof MountPointLocalPath) {
      return DAVDecorator.decorateFolderItem(LayoutHelper.EMPTY_IMAGE.getImage(),
                                             false,
                                             null,
                                             VfsFolderItemLocationState.LOCAL_ONLY,
                                             null,
                                             null,
                                             null);
    }
    return null;
  }

  public String getText(Object element) {
    if(element instanceof IConnectionTemplate) {
      return ((IConnectionTemplate)element).getUrl();
    }
    else if(element instanceof IMountPoint) {
      return NODE_LABEL_MOUNT_POINT;
    }
    else if(element instanceof MountPointRemotePath) {
      // A null path throws NullPointerException when startsWith is called.
      String remotePath = ((MountPointRemotePath)element).path;
      if(remotePath.startsWith("ws"))
        remotePath = remotePath.substring("ws".length()); // e.g. ws/awtest/ -> /awtest/
      // Root "/" is kept so that the label never ends up empty. For example, "ws/" becomes "/" and
      // then stays "/".
      if(remotePath.equals("/") == false)
        remotePath = remotePath.substring("/".length()); // e.g. /awtest/ -> awtest/
      return remotePath;
    }
    else if(element instanceof MountPointLocalPath) {
      String localPath = ((MountPointLocalPath)element).path;
      // An empty relative local root means the local root itself, which is shown as a single
      // backslash.
      if(localPath.equals("")) localPath ="\\";
      return localPath;
    }
    return null;
  }
}
