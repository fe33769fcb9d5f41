/*
 * Builds a checkout request for a resource, given as a decoded path or as an IResource. The
 * request can be bound to activities, a specific version or a label, and the server answer is
 * wrapped in a CheckoutResponse. Constructors and setters change the CheckoutRequest and at the
 * same time record the request in local fields. The accessors can then report resource,
 * activities, version, label and flag bits without reading the request back. Each of the five flag
 * setters keeps the flag bits and the request settings in step.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.xcm.CheckoutRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandVariable;

import java.util.ArrayList;

public class CheckoutCommand
  extends AbstractCommand
  implements ICheckoutCommand {

  /**
   * Only one of decodedResourcePath and resource is set, depending on the constructor;
   * getDecodedResourcePath prefers the resource.
   */
  private String decodedResourcePath = null;
  private IResource resource = null;
  /**
   * activities holds IActivity objects and activityPaths holds path strings. Either may be filled,
   * and getActivityPaths merges both.
   */
  private ArrayList activities = null;
  private ArrayList activityPaths = null;

  private IVersion versionToCheckout = null;
  private String decodedPathOfVersionToCheckout = null;

  private int checkoutFlags = 0;
  private String label = null;

  /**
   * The path constructors encode the decoded path for the request and keep the decoded form for
   * the accessors.
   */
  public CheckoutCommand(String commandId, String decodedResourcePath) {
    super(commandId);
    this.request = new CheckoutRequest(Encoder.encodePath(decodedResourcePath));
    this.decodedResourcePath = decodedResourcePath;
  }

  public CheckoutCommand(String commandId, IResource resource) {
    super(commandId);
    this.request = new CheckoutRequest(resource.getEncodedPath());
    this.resource = resource;
  }

  public CheckoutCommand(String commandId, IResource resource, IActivity[] activities, int checkoutFlags) {
    super(commandId);
    request = createCheckoutRequest(resource.getEncodedPath(), activities, checkoutFlags);
    this.resource = resource;
  }

  public CheckoutCommand(String commandId, IResource resource, IActivity activity, int checkoutFlags) {
    super(commandId);
    request = createCheckoutRequest(resource.getEncodedPath(), new IActivity[] {activity}, checkoutFlags);
    this.resource = resource;
  }

  public CheckoutCommand(String commandId, String decodedResourcePath,
    String[] decodedActivityPaths, int checkoutFlags) {
    super(commandId);
    // The caller's array is overwritten in place with encoded paths. These are passed on, and the
    // overload below decodes them again into activityPaths.
    for (int i=0;i<decodedActivityPaths.length;i++)
      decodedActivityPaths[i] = Encoder.encodePath(decodedActivityPaths[i]);
    request = createCheckoutRequest(Encoder.encodePath(decodedResourcePath), decodedActivityPaths, checkoutFlags);
    this.decodedResourcePath = decodedResourcePath;
  }

  public CheckoutCommand(String commandId, String decodedResourcePath,
    String decodedActivityPath, int checkoutFlags) {
    super(commandId);
    request = createCheckoutRequest(Encoder.encodePath(decodedResourcePath),
      new String[] { Encoder.encodePath(decodedActivityPath) }, checkoutFlags);
    this.decodedResourcePath = decodedResourcePath;
  }

  /**
   * A null array checks out with an empty activity list, while a null element throws
   * NullPointerException before any request is built. The activities are kept as objects and,
   * through the second overload, also as decoded paths.
   */
  private IRequest createCheckoutRequest(String encodedVcrPath, IActivity[] activities, int checkoutFlags) {
    if (activities != null) {
      this.activities = new ArrayList();
      String[] activityPaths = new String[activities.length];
      for (int i=0;i<activities.length;i++) {
        if (activities[i] == null)
          throw new NullPointerException("null activity");
        this.activities.add(activities[i]);
        activityPaths[i] = activities[i].getEncodedPath();
      }
      return createCheckoutRequest(encodedVcrPath, activityPaths, checkoutFlags);
    } else
      return createCheckoutRequest(encodedVcrPath, new String[0], checkoutFlags);
  }

  // flags: 1 unreserved, 2 apply to version, 4 allow forks, 8 new activity, 0x10 exclusive
  private IRequest createCheckoutRequest(String encodedVcrPath, String[] encodedActivityPaths, int checkoutFlags) {
    // Example: flags 0x0D (8, 4 and 1) create a new activity, allow forks and check out
    // unreserved, while apply-to-version and exclusive stay off. The flags are stored as given,
    // including any bits no setting uses.
    this.checkoutFlags = checkoutFlags;
    if (encodedActivityPaths != null) {
      this.activityPaths = new ArrayList();
      for (int i=0;i<encodedActivityPaths.length;i++)
        this.activityPaths.add(Encoder.decodePath(encodedActivityPaths[i]));
    }
    // Bit 2 reaches the request through its constructor as the apply-to-version flag; the other
    // bits go through the setters.
    CheckoutRequest checkoutRequest =
      new CheckoutRequest(encodedVcrPath, encodedActivityPaths,
        ((checkoutFlags & 2) != 0));
    checkoutRequest.setAllowForks(
      ((checkoutFlags & 4) != 0));
    checkoutRequest.setCreateNewActivity(
      ((checkoutFlags & 8) != 0));
    checkoutRequest.setCheckoutUnreserved(
      ((checkoutFlags & 1) != 0));
    checkoutRequest.setCheckoutExclusive(
      ((checkoutFlags & 0x10) != 0));
    return checkoutRequest;
  }

  /**
   * Records the path string as given, without decoding it, and adds it to the request.
   */
  public void addActivity(String encodedActivityPath) {
    ((CheckoutRequest) request).addActivity(encodedActivityPath);
    if (activityPaths == null)
      activityPaths = new ArrayList();
    activityPaths.add(encodedActivityPath);
  }

  public void addActivitySet(String[] encodedActivityPaths) {
    ((CheckoutRequest) request).addActivitySet(encodedActivityPaths);
    if (activityPaths == null)
      activityPaths = new ArrayList();
    for (int i=0;i<encodedActivityPaths.length;i++)
      activityPaths.add(encodedActivityPaths[i]);
  }

  /**
   * Only the activity object is recorded; its path appears in getActivityPaths through the merge
   * there.
   */
  public void addActivity(IActivity activity) {
    ((CheckoutRequest) request).addActivity(activity.getEncodedPath());
    if (activities == null)
      activities = new ArrayList();
    activities.add(activity);
  }

  public void addActivitySet(IActivity[] activities) {
    if (this.activities == null)
      this.activities = new ArrayList();
    for (int i=0;i<activities.length;i++) {
      ((CheckoutRequest) request).addActivity(activities[i].getEncodedPath());
      this.activities.add(activities[i]);
    }
  }

  /**
   * Sets or clears one bit so getCheckoutFlags matches the request, as the other flag setters do.
   * Example: setCreateNewActivity(false) turns 13 into 5.
   */
  public void setCreateNewActivity(boolean value) {
    if (value)
      checkoutFlags |= 8;
    else
      checkoutFlags &= ~8;
    ((CheckoutRequest) request).setCreateNewActivity(value);
  }

  public void setAllowForks(boolean value) {
    if (value)
      checkoutFlags |= 4;
    else
      checkoutFlags &= ~4;
    ((CheckoutRequest) request).setAllowForks(value);
  }
  public void setApplyToVersion(boolean value) {
    if (value)
      checkoutFlags |= 2;
    else
      checkoutFlags &= ~2;
    ((CheckoutRequest) request).setApplyToVersion(value);
  }

  public void setCheckoutUnreserved(boolean value) {
      if (value)
        checkoutFlags |= 1;
      else
        checkoutFlags &= ~1;
      ((CheckoutRequest) request).setCheckoutUnreserved(value);
  }

  public void setCheckoutExclusive(boolean value) {
      if (value)
        checkoutFlags |= 0x10;
      else
        checkoutFlags &= ~0x10;
      ((CheckoutRequest) request).setCheckoutExclusive(value);
  }

  public void setApplyToLabel(String label) {
    this.label = label;
    ((CheckoutRequest) request).setApplyToLabel(label);
  }

  /**
   * Clears any IVersion set earlier, so getDecodedPathOfVersionToCheckout reports this path.
   */
  public void setVersionToCheckout(String decodedVersionPath) {
    this.decodedPathOfVersionToCheckout = decodedVersionPath;
    this.versionToCheckout = null;
    ((CheckoutRequest) request).setVersionToCheckout(Encoder.encodePath(decodedVersionPath));
  }

  public void setVersionToCheckout(IVersion version) {
    // A decoded path from an earlier string call stays stored but is hidden, because
    // getDecodedPathOfVersionToCheckout prefers the version object.
    this.versionToCheckout = version;
    ((CheckoutRequest) request).setVersionToCheckout(version.getEncodedPath());
  }

  protected ICommandResponse getCommandResponse(IResponse httpResponse, IConnectionIdentifier connId) {
    return new CheckoutResponse(this, httpResponse, connId);
  }

  public ICommandVariable getWorkingResourceVariable() {
    try {
      // A VcmFailure from creating the macro variable is rethrown unchecked, so callers of these
      // getters need no throws clause.
      return createVariable(Macro.WORKING_RESOURCE);
    } catch(VcmFailure e) {
      throw new RuntimeException("internal client error [" + e.toString() + "]");
    }
  }

  public ICommandVariable getCheckedOutVersionVariable() {
    try {
      return createVariable(Macro.CHECKED_OUT_VERSION);
    } catch(VcmFailure e) {
      throw new RuntimeException("internal client error [" + e.toString() + "]");
    }
  }

  // accessors

  public String getDecodedResourcePath() {
    if (resource != null)
      return resource.getDecodedPath();
    else
      return decodedResourcePath;
  }

  public IResource getResource() {
    return resource;
  }

  public String[] getActivityPaths() {
    // The held activities' decoded paths not already listed are added to a copy of the stored path
    // list, which is then copied to an array.
    ArrayList paths = (activityPaths != null) ? new ArrayList(activityPaths) : null;
    // Duplicates are filtered only for the paths taken from activity objects; the stored path list
    // is copied as it is. Returns null only when neither list exists.
    if (activities != null) {
      if (paths == null)
        paths = new ArrayList();
      for (int i=0;i<activities.size();i++) {
        String path = ((IActivity) activities.get(i)).getDecodedPath();
        if (!paths.contains(path))
          paths.add(path);
      }
    }
    if (paths != null)
      return (String[]) paths.toArray(new String[0]);
    else
      return null;
  }

  public IActivity[] getActivities() {
    // Returns a new array on each call, or null when no activity object was ever given.
    if (activities != null)
      return (IActivity[]) activities.toArray(new IActivity[0]);
    else
      return null;
  }

  public String getDecodedPathOfVersionToCheckout() {
    if (versionToCheckout != null)
      return versionToCheckout.getDecodedPath();
    else
      return decodedPathOfVersionToCheckout;
  }

  public IVersion getVersionToCheckout() throws VcmFailure{
    return versionToCheckout;
  }

  public int getCheckoutFlags() {
    return checkoutFlags;
  }

  public String getLabel() {
    return label;
  }
}
