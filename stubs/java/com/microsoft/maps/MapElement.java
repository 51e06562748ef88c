// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): an element of a MapElementLayer.
package com.microsoft.maps;

public class MapElement {
}
