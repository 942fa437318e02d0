/*
 * Holds the views of one switch row and keeps its status text in step with the switch. The on and
 * off labels are chosen once, when the class loads, from AlarmUtils.isVietnamese(). Every row
 * shares them through the static getters and the companion. bindToggle must run before getToggle,
 * which throws while toggle is unset. After binding, each click writes the matching label to the
 * status view.
 */
package widgets;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import app.alarm.AlarmUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SwitchRowHolder {
	public static final SwitchRowHolder.OnOffLabels companion = new SwitchRowHolder.OnOffLabels((DefaultConstructorMarker) null);
	private static String onLabel;
	private static String offLabel;

	public Switch toggle;

	private TextView timeView;

	private TextView formatView;

	private TextView repeatView;

	private TextView statusView;

	static {
		// Both labels are fixed from the language check at class load, so a later change of
		// language does not change them.
		AlarmUtils alarmUtils = AlarmUtils.INSTANCE;
		onLabel = alarmUtils.isVietnamese() ? "B\u1eadt" : "On";
		offLabel = alarmUtils.isVietnamese() ? "T\u1eaft" : "Off";
	}

	public static final String getOffLabel() {
		return offLabel;
	}

	public static final String getOnLabel() {
		return onLabel;
	}

	public final TextView getFormatView() {
		return this.formatView;
	}

	public final TextView getRepeatView() {
		return this.repeatView;
	}

	public final TextView getStatusView() {
		return this.statusView;
	}

	public final TextView getTimeView() {
		return this.timeView;
	}

	public final Switch getToggle() {
		Switch current = this.toggle;
		if (current == null) {
			Intrinsics.throwUninitializedPropertyAccessException("toggle");
		}
		return current;
	}

	public final void setToggle(Switch toggle) {
		Intrinsics.checkNotNullParameter(toggle, "<set-?>");
		this.toggle = toggle;
	}

	/**
	 * The four views are stored as given, without null checks, yet onToggleClicked later requires
	 * the status view to be non-null.
	 */
	public SwitchRowHolder(TextView mTime, TextView mFormat, TextView mRepeat, TextView mStatus) {
		this.timeView = mTime;
		this.formatView = mFormat;
		this.repeatView = mRepeat;
		this.statusView = mStatus;
	}

	public final void bindToggle(Switch mToggle) {
		this.setToggle(mToggle);
		Switch current = this.getToggle();
		Intrinsics.checkNotNull(current);
		current.setOnClickListener(view -> onToggleClicked(this, view));
	}

	// Shows the on or off label in the status view to match the toggle
	private static final void onToggleClicked(SwitchRowHolder holder, View view) {
		TextView status = holder.statusView;
		Intrinsics.checkNotNull(status);
		Switch current = holder.getToggle();
		Intrinsics.checkNotNull(current);
		// A click has already flipped the switch by the time this runs, so the label follows the
		// new state; a switch just turned on shows onLabel.
		status.setText(current.isChecked() ? onLabel : offLabel);
	}

	public static final class OnOffLabels {
		public final String getOffLabel() {
			return SwitchRowHolder.getOffLabel();
		}

		public final String getOnLabel() {
			return SwitchRowHolder.getOnLabel();
		}

		private OnOffLabels() {
		}

		public OnOffLabels(DefaultConstructorMarker constructorMarker) {
			this();
		}
	}
}
