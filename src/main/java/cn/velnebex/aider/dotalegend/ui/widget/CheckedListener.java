/*
 * Keeps a popup's grid of radio buttons single-choice: when a button turns on, every other grid
 * child is turned off and the checked one set again, the button's text becomes the popup's
 * selected name, and the event is passed on to the popup's outer listener if one is set.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.widget.CompoundButton;
import android.widget.RadioButton;

final class CheckedListener implements CompoundButton.OnCheckedChangeListener {

	private final PostTypePopup popup;

	CheckedListener(PostTypePopup popup) {
		this.popup = popup;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			int checkedId = buttonView.getId();
			RadioButton rb = null;
			for (int i = 0; i < popup.grid.getChildCount(); i++) {
				rb = (RadioButton) popup.grid.getChildAt(i);
				if (rb.getId() != checkedId) {
					rb.setChecked(false);
				} else {
					rb.setChecked(true);
				}
			}
			// Reset selected name
			popup.selectedName = buttonView.getText().toString();
			// Invoke uplevel listener
			if (popup.checkedListener != null) {
				popup.checkedListener.onCheckedChanged(buttonView, true);
			}
		}
	}
}
