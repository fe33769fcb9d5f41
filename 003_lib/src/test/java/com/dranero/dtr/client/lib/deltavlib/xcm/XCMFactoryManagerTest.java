/*
 * Compares the associated, associated proxy and external resource factories of
 * XCMFactoryManager.getXCMInstance with those of ResourceFactoryManager.getInstance.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.dranero.dtr.client.lib.deltavlib.IResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;

/**
 * The XCM factory manager hands out the associated and external resource factories of the
 * library's resource factory manager.
 */
public class XCMFactoryManagerTest {

    @Test
    public void associatedAndExternalFactoriesAreTheLibrarysOnes() {
        IResourceFactoryManager library = ResourceFactoryManager.getInstance();
        IXcmFactoryManager xcm = XCMFactoryManager.getXCMInstance();
        // Checked first because assertSame would also pass if both sides were null.
        assertNotNull(xcm.getAssocFactory());
        assertSame(library.getAssocFactory(), xcm.getAssocFactory());
        assertSame(library.getAssocProxyFactory(), xcm.getAssocProxyFactory());
        assertSame(library.getExternalResourceFactory(), xcm.getExternalResourceFactory());
    }
}
