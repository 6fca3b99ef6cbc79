// Stand-in for MPAndroidChart 3's com.github.mikephil.charting.components.Description (not served here). The app
// only turns the description off (setDescription(null)), so this stand-in draws none.
package com.github.mikephil.charting.components;

/**
 * Holds no text or position and draws nothing, unlike the library's Description.
 */
public class Description {
}
