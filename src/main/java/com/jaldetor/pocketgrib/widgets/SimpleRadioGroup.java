/*
 * Radio group built from parallel label and value arrays. setRadioButtonLabelValues replaces all
 * children with one button per label and checks those whose value equals the chosen object.
 * getCheckedRadioButtonValue maps the checked child back to its value by position.
 */
package com.jaldetor.pocketgrib.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SimpleRadioGroup extends RadioGroup {
    String[] radioButtonLabels;
    Object[] radioButtonValues;

    public SimpleRadioGroup(Context context) {
        super(context);
    }

    public SimpleRadioGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Returns the checked child's tag, or null when none is checked.
     */
    public Object getCheckedRadioButtonTag() {
        return getCheckedRadioButtonId() == NO_ID ? null : findViewById(getCheckedRadioButtonId()).getTag();
    }

    public Object getCheckedRadioButtonValue() {
        // Relies on the children being exactly the buttons built by setRadioButtonLabelValues, in
        // order; before that call the label array is null.
        for (int i = 0; i < radioButtonLabels.length; i++) {
            if (((RadioButton)getChildAt(i)).isChecked()) {
                return radioButtonValues[i];
            }
        }
        return null;
    }

    public void setRadioButtonLabelValues(String[] radioButtonLabels, Object[] radioButtonValues, Object chosenObject) {
        this.radioButtonLabels = radioButtonLabels;
        this.radioButtonValues = radioButtonValues;

        removeAllViews();

        for (int i = 0; i < radioButtonLabels.length; i++) {
            RadioButton button = new RadioButton(getContext());

            addView(button);

            button.setText(this.radioButtonLabels[i]);
        }


        for (int i = 0; i < this.radioButtonLabels.length; i++) {
            RadioButton button = (RadioButton) getChildAt(i);
            // Values are compared with equals against chosenObject. A null chosenObject leaves
            // every button unchecked, and the values array must be at least as long as the labels.
            if (chosenObject != null && this.radioButtonValues[i].equals(chosenObject)) {
                button.setChecked(true);
            }
        }
    }
}
