package com.elvenor.advlib.__remote__.ui.elements;

import android.text.style.UnderlineSpan;

/**
 * The underline of the incite popup's tutorial text.
 */
public class ExUnderlineSpan extends UnderlineSpan {
}
