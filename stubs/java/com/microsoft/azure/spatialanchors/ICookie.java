/* Stand-in for the Azure Spatial Anchors SDK (not served): an object that native callbacks find by its cookie. */
package com.microsoft.azure.spatialanchors;

interface ICookie {
    long getCookie();

    void setCookie(long cookie);
}
