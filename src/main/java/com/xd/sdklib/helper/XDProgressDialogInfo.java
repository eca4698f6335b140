/*
 * Holds the settings for a progress dialog (a context, a text, and whether it can be cancelled and
 * shows a return button) and flattens them into a Parcel so they can be passed between components.
 * writeToParcel and the Parcel constructor must keep the same field order, and CREATOR is what the
 * Parcelable machinery calls to rebuild instances.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class XDProgressDialogInfo implements Parcelable {
	private Context context;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	private String content;
		 
	private boolean cancelable;

	private boolean isReturnButtonShow;

	public boolean isReturnButtonShow() {
		return isReturnButtonShow;
	}

	public void setReturnButtonShow(boolean isReturnButtonShow) {
		this.isReturnButtonShow = isReturnButtonShow;
	}
	public boolean isCancelable() {
		return cancelable;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A context is written only if it implements Parcelable itself. Any other context is
		// written as null, so after a round trip getContext returns null for it.
		dest.writeParcelable(this.context instanceof Parcelable ? (Parcelable) this.context : null, flags);
		dest.writeString(this.content);
		// Each boolean is stored as one byte, 1 for true and 0 for false, and the reader treats
		// any nonzero byte as true.
		dest.writeByte((byte) (cancelable ? 1 : 0));
		dest.writeByte((byte) (isReturnButtonShow ? 1 : 0));
	}

	public XDProgressDialogInfo() {
	}

	protected XDProgressDialogInfo(Parcel in) {
		// Fields are read back in the order writeToParcel writes them: context, content,
		// cancelable, then the return-button flag. Reordering either side would shift every later
		// value.
		this.context = in.readParcelable(Context.class.getClassLoader());
		this.content = in.readString();
		this.cancelable = in.readByte() != 0;
		this.isReturnButtonShow = in.readByte() != 0;
	}

	public static final Parcelable.Creator<XDProgressDialogInfo> CREATOR = new Parcelable.Creator<XDProgressDialogInfo>() {
		@Override
		public XDProgressDialogInfo createFromParcel(Parcel source) {
			return new XDProgressDialogInfo(source);
		}

		@Override
		public XDProgressDialogInfo[] newArray(int size) {
			return new XDProgressDialogInfo[size];
		}
	};
}
