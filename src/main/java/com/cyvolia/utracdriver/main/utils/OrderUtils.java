/*
 * Static helpers around orders. initOrder maps an order ParseObject and its nested sender,
 * address, buyer and driver objects into an OrderEntity, formatting money fields to two decimals
 * and deriving status flags. PushReceiver's getOrder feeds it the result of a cloud call. The
 * other helpers open the dialer, round an ImageView's bitmap, send driver locations to the
 * "addDriverLocation" cloud function in the background, and replace a static list of orders.
 */
package com.cyvolia.utracdriver.main.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.cyvolia.utracdriver.signup.objects.LocationEntity;
import com.cyvolia.utracdriver.signup.objects.OrderEntity;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderUtils
{
	/**
	 * Shared by every caller; setOrdersList replaces it wholesale.
	 */
	private static ArrayList<ParseObject> orders = new ArrayList<>();

	/**
	 * The status read from "status" must be non-null, because the equals checks near the end call
	 * methods on it. Each nested object is read only after a null check.
	 */
	public static OrderEntity initOrder(ParseObject object)
	{
		OrderEntity orderEntity = new OrderEntity();
		orderEntity.setOrderId(object.getObjectId());
		orderEntity.setOrderNumber(object.getString("ordernumber"));
		orderEntity.setOrderStatus(object.getString("status"));
		// Locale.ENGLISH keeps a dot as the decimal separator; for example, 12.5 becomes "12.50".
		orderEntity.setPriceValue(String.format(Locale.ENGLISH, "%.2f", object.getDouble("orderprice")));
		orderEntity.setDeliveryValue(String.format(Locale.ENGLISH, "%.2f", object.getDouble("deliveryfee")));
		orderEntity.setuTrackFeeValue(String.format(Locale.ENGLISH, "%.2f", object.getDouble("utrackfee")));
		orderEntity.setPaymentMethod(object.getString("paymentmethod"));
		orderEntity.setCreatedDate(object.getCreatedAt());
		orderEntity.setUpdatedDate(object.getUpdatedAt());
		orderEntity.setHailDate(object.getDate("haildate"));
		orderEntity.setAcceptDate(object.getDate("acceptdate"));
		orderEntity.setPickupDate(object.getDate("pickupdate"));
		orderEntity.setCancelDate(object.getDate("canceldate"));
		orderEntity.setDeliveryDate(object.getDate("deliverydate"));
		orderEntity.setOrderNote(object.getString("notes"));
		orderEntity.setPayer(object.getString("payer"));
		orderEntity.setSenderIcon(object.getString("sender_image"));
        orderEntity.setSenderName(object.getString("sendername"));
		orderEntity.setReceiverName(object.getString("receiver_name"));
		orderEntity.setReceiverIcon(object.getString("receiver_image"));
		orderEntity.setRated(object.getBoolean("isbuyerrated"));
		orderEntity.setShopRated(object.getBoolean("isshoprated"));
		// Change amount is set only when the key exists, so otherwise the entity keeps its own
		// default.
		if (object.has("changeamount"))
		{
			orderEntity.setChangeAmount(String.format(Locale.ENGLISH, "%.2f", object.getDouble("changeamount")));
		}
		String type = object.getString("type");
		// An order with no type is treated as "shop".
		type = type != null ? type : "shop";
		orderEntity.setType(type);
		orderEntity.setShopArea("");

		orderEntity.setSenderPhoneNumber(object.getString("senderphone"));
		// The sender location is read as a JSON object with latitude and longitude keys; if either
		// key is missing, the exception is printed and the location stays unset.
		JSONObject senderLocation = object.getJSONObject("senderlocation");
		if (senderLocation != null)
		{
			try
			{
				LatLng latLng = new LatLng(senderLocation.getDouble("latitude"), senderLocation.getDouble("longitude"));
				orderEntity.setSenderLocation(latLng);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		orderEntity.setSenderFullAddress(object.getString("sender_full_address"));

		ParseObject sender = object.getParseObject("sender");
		if (sender != null)
		{
			// The shop id comes from the sender's "shopid" pointer, one level deeper than the
			// order.
			ParseObject shop = sender.getParseObject("shopid");
			if (shop != null)
			{
				orderEntity.setShopId(shop.getObjectId());
			}
		}

		ParseObject pickupAddressEntity = object.getParseObject("sender_address_info");
		if (pickupAddressEntity != null)
		{
			orderEntity.setSenderAddressInfo(pickupAddressEntity.getObjectId());
			orderEntity.setSenderStreet(pickupAddressEntity.getString("street"));
			orderEntity.setSenderFloor(pickupAddressEntity.getString("floor"));
			orderEntity.setSenderBuilding(pickupAddressEntity.getString("building"));
			orderEntity.setSenderFlat(pickupAddressEntity.getString("apartment"));
		}

		// Always created and attached to the order, even when buyerfavlocation, buyercurrlocation
		// and address_info are all missing.
		LocationEntity deliveryLocationEntity = new LocationEntity();
		ParseObject locationInfo = object.getParseObject("buyerfavlocation");
		if (locationInfo != null)
		{
			deliveryLocationEntity.setPrimary(locationInfo.getBoolean("default"));
			deliveryLocationEntity.setTitle(locationInfo.getString("locationtitle"));
			deliveryLocationEntity.setNote(locationInfo.getString("locationnote"));
			deliveryLocationEntity.setDescription(locationInfo.getString("locationdescription"));
			deliveryLocationEntity.setArea(locationInfo.getString("locationarea"));
			deliveryLocationEntity.setObjectId(locationInfo.getObjectId());
		}
		ParseGeoPoint deliveryLocation = object.getParseGeoPoint("buyercurrlocation");
		if (deliveryLocation != null)
		{
			LatLng latLng = new LatLng(deliveryLocation.getLatitude(), deliveryLocation.getLongitude());
			deliveryLocationEntity.setLocation(latLng);
		}

		ParseObject receiverAddressEntity = object.getParseObject("address_info");
		if (receiverAddressEntity != null)
		{
			deliveryLocationEntity.setStreet(receiverAddressEntity.getString("street"));
			deliveryLocationEntity.setFloor(receiverAddressEntity.getString("floor"));
			deliveryLocationEntity.setBuilding(receiverAddressEntity.getString("building"));
			deliveryLocationEntity.setFlat(receiverAddressEntity.getString("apartment"));
		}
		orderEntity.setDeliveryLocation(deliveryLocationEntity);

		orderEntity.setReceiverPhoneNumber(object.getString("buyerphone"));
		orderEntity.setReceiverFullAddress(object.getString("receiver_full_address"));

		ParseObject buyer = object.getParseObject("buyer");

		if (buyer != null)
		{
			try
			{
				// Any exception from reading the token is swallowed, leaving the receiver token
				// unset.
				if (buyer.getString("devicetoken") != null)
					orderEntity.setReceiverToken(buyer.getString("devicetoken"));
			}
			catch (Exception e)
			{

				Log.d("TAG", "initOrder: ");
			}
		}

		ParseObject driver = object.getParseObject("driver");
		if (driver != null)
		{
			orderEntity.setDriverId(driver.getObjectId());
			orderEntity.setDriverPhoneNumber(driver.getString("username"));
			orderEntity.setDriverName(driver.getString("nickname"));
			ParseFile parseFile = driver.getParseFile("photo");
			if (parseFile != null)
			{
				orderEntity.setDriverIcon(parseFile.getUrl());
			}

			String carType = driver.getString("cartype");
			String plate = driver.getString("carplates");
			String color = driver.getString("carcolor");
			String model = driver.getString("carmodel");
			// Joins car type, model and color with " - " and puts the plate on a new line. A part
			// is skipped when null, with no separator when nothing precedes it. For example,
			// "Sedan", "Corolla", null, "123" gives "Sedan - Corolla\n123", and a plate alone
			// gives "123".
			String carDetails = "";
			if (carType != null) carDetails += carType;
			if (model != null)
			{
				carDetails += carDetails.length() > 0 ? " - " + model : model;
			}
			if (color != null)
			{
				carDetails += carDetails.length() > 0 ? " - " + color : color;
			}
			if (plate != null)
			{
				carDetails += carDetails.length() > 0 ? "\n" + plate : plate;
			}
			orderEntity.setDriverCarDetails(carDetails);
		}
		Date scheduleTime = object.getDate("schedule_time");
		// A schedule time overrides the status with "scheduled" and replaces the receiver name
		// with "buyername". A scheduled order therefore never matches the collapse check below.
		if (scheduleTime != null)
		{
			orderEntity.setScheduleTime(scheduleTime);
			orderEntity.setOrderStatus("scheduled");
			orderEntity.setActive(object.getBoolean("active"));
			orderEntity.setCreated(object.getBoolean("created"));
			orderEntity.setReceiverName(object.getString("buyername"));
		}

		// Canceled and completed orders start collapsed; any other status leaves the entity's
		// default.
		if (orderEntity.getOrderStatus().equals("canceled") || orderEntity.getOrderStatus().equals("completed"))
		{
			orderEntity.setCollapsed(true);
		}

        boolean isArrivedToShop = object.getBoolean("arrived_to_shop");
        // The arrived flag counts only while the status is "pending pickup"; otherwise it stays at
        // the entity's default.
        if (orderEntity.getOrderStatus().equals("pending pickup") && isArrivedToShop) {
            orderEntity.setArrivedToShop(true);
        }

		return orderEntity;
	}

	public static void callNumber(Context context, String phoneNumber)
	{
		// ACTION_DIAL only fills in the dialer and does not place the call. The resolveActivity
		// check skips the launch when no app handles it.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		if (intent.resolveActivity(context.getPackageManager()) != null)
		{
			context.startActivity(intent);
		}
	}

	/**
	 * Assumes the ImageView holds a BitmapDrawable. A corner radius of half the width makes a
	 * square bitmap round; integer division turns width 101 into 50. Returns null when the bitmap
	 * or context is null, or on IllegalStateException.
	 */
	public static Drawable getRoundedImage(Context context, ImageView img)
	{
		BitmapDrawable drawable = (BitmapDrawable) img.getDrawable();

		Bitmap bitmap = drawable.getBitmap();
		if (bitmap != null && context != null)
		{
			try
			{
				RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
				dr.setCornerRadius(bitmap.getWidth() / 2);
				return dr;
			}
			catch (IllegalStateException ex)
			{
				return null;
			}
		}
		return null;
	}

	public static void saveToTrackOrders(LatLng mLastKnownLocation, String orderId, boolean isOnline)
	{
	    ParseGeoPoint geoPoint = new ParseGeoPoint(mLastKnownLocation.latitude, mLastKnownLocation.longitude);
		HashMap<String, Object> params = new HashMap<>();
		params.put("location", geoPoint);
		params.put("order_id", orderId);
		params.put("flag", isOnline);
		// The callback is empty, so the result and any error from the call are dropped.
		ParseCloud.callFunctionInBackground("addDriverLocation", params, new FunctionCallback<Object>()
		{
			@Override
			public void done(Object object, ParseException e)
			{

			}
		});
	}

	/**
	 * Calls the same cloud function as saveToTrackOrders, but with only the location.
	 */
	public static void saveToTrackDrivers(LatLng mLastKnownLocation)
	{
		ParseGeoPoint geoPoint = new ParseGeoPoint(mLastKnownLocation.latitude, mLastKnownLocation.longitude);

		HashMap<String, Object> params = new HashMap<>();
		params.put("location", geoPoint);

		ParseCloud.callFunctionInBackground("addDriverLocation", params, new FunctionCallback<Object>()
		{
			@Override
			public void done(Object object, ParseException e)
			{

			}
		});
	}

	public static void setOrdersList(ArrayList<ParseObject> cartOrders)
	{
		// Keeps the caller's list reference, so later changes the caller makes to that list are
		// visible here.
		orders = cartOrders;
	}

}
