// Stand-in for EasingInterpolator's Ease (not served by the registry): the easing curves the code names.
package com.daasuu.ei;

public enum Ease {
    LINEAR,
    BACK_OUT
}
