/*
 * Toggles a CircleCheckBox on each click by setting it to the opposite of its current checked
 * field.
 */
package app.checkbox.anim;

import android.view.View;

import com.ellatia.mainscanner.util.checkbox.CircleCheckBox;

public class CheckBoxClickListener implements View.OnClickListener {

    public final CircleCheckBox checkBox;

    public CheckBoxClickListener(CircleCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        checkBox.setChecked(!checkBox.checked);
    }

}
