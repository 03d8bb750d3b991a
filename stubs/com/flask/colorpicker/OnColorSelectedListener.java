// Stand-in for the colour picker library (com.flask.colorpicker), which no reachable registry
// serves: told of each colour a touch picks on the wheel.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
