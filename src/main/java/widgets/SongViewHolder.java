/*
 * Holds the four views of one song row: name, duration, select box and play/pause button. It gives
 * value-style equals, hashCode and toString over those views.
 */
package widgets;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class SongViewHolder {
   private TextView nameView;
   private TextView durationView;
   private CheckBox selectBox;
   private ImageView playPauseButton;

   public final TextView getNameView() {
      return this.nameView;
   }

   public final TextView getDurationView() {
      return this.durationView;
   }

   public final CheckBox getSelectBox() {
      return this.selectBox;
   }

   public final ImageView getPlayPauseButton() {
      return this.playPauseButton;
   }

   /**
    * Each view is checked for null first, so the fields start non-null and hashCode can call
    * hashCode on them directly.
    */
   public SongViewHolder(TextView nameView, TextView durationView, CheckBox selectBox, ImageView playPauseButton) {
      Intrinsics.checkNotNullParameter(nameView, "name");
      Intrinsics.checkNotNullParameter(durationView, "duration");
      Intrinsics.checkNotNullParameter(selectBox, "select");
      Intrinsics.checkNotNullParameter(playPauseButton, "playOrPause");
      this.nameView = nameView;
      this.durationView = durationView;
      this.selectBox = selectBox;
      this.playPauseButton = playPauseButton;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof SongViewHolder)) {
         return false;
      }
      SongViewHolder other = (SongViewHolder) o;
      // Intrinsics.areEqual compares with equals and treats two nulls as equal, so two holders are
      // equal when all four views match in order.
      if (!Intrinsics.areEqual(this.nameView, other.nameView)) {
         return false;
      }
      if (!Intrinsics.areEqual(this.durationView, other.durationView)) {
         return false;
      }
      if (!Intrinsics.areEqual(this.selectBox, other.selectBox)) {
         return false;
      }
      if (!Intrinsics.areEqual(this.playPauseButton, other.playPauseButton)) {
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      // Combines the view hashes in field order with the factor 31. For hashes 1, 2, 3 and 4 this
      // gives ((1*31+2)*31+3)*31+4 = 31810.
      return ((this.nameView.hashCode() * 31 + this.durationView.hashCode()) * 31 + this.selectBox.hashCode()) * 31 + this.playPauseButton.hashCode();
   }

   @Override
   public String toString() {
      // The labels use the constructor's parameter names, not the field names.
      return "SongViewHolder(name=" + this.nameView + ", duration=" + this.durationView + ", select=" + this.selectBox + ", playOrPause=" + this.playPauseButton + ")";
   }
}
