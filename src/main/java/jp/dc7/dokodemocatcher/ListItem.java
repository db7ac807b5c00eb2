/*
 * Mutable holder for the values of one list row: an image id and bitmap, a main text, texts for
 * prize, carrier, slip number and status, and an int for the button. The accessors do no checks,
 * so any field never set stays null or 0. ImageArrayAdapter reads the texts and button status but
 * not the image fields.
 */
package jp.dc7.dokodemocatcher;

import android.graphics.Bitmap;

public class ListItem {

	private int imageId;
	private Bitmap bitmap;
	private String text;

	private String prize_text;
	private String carrier_text;
	private String slip_number_text;
	private String status_text;

	/**
	 * Used directly as a View visibility. Its default of 0 equals View.VISIBLE.
	 */
	private int button_status;

	public int getImageId(){
		return imageId;
	}

	public void setImageId(int imageId){
		this.imageId = imageId;
	}

	public Bitmap getImage() {
		return bitmap;
	}

	public void setImage(Bitmap image) {

		this.bitmap = image;
	}

	public String getTextPrize() {
		return prize_text;
	}

	public void setTextPrize(String text) {
		this.prize_text = text;
	}


	public String getTextCarrier() {
		return carrier_text;
	}

	public void setTextCarrier(String text) {
		this.carrier_text = text;
	}

	public String getTextSlipNumber() {
		return slip_number_text;
	}

	public void setTextSlipNumber(String text) {
		this.slip_number_text = text;
	}

	public String getTextStatus() {
		return status_text;
	}

	public void setTextStatus(String text) {
		this.status_text = text;
	}


	public int getButtonStatus(){
		return button_status;
	}

	public void setButtonStatus(int status){
		this.button_status = status;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
