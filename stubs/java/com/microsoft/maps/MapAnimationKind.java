// Stand-in for the Microsoft Maps SDK (com.microsoft.maps): how MapView.setScene moves the view.
package com.microsoft.maps;

public enum MapAnimationKind {
    NONE,
    LINEAR,
    BOW
}
