/*
 * Holds one delivery order as a mutable bean: identifiers, status, timestamps, sender, driver and
 * receiver contact details, locations, shop data and money amounts. Amounts are kept as decimal
 * strings, and the price, earnings and change methods parse them on demand and format the result
 * with two decimals. Hail timing is measured against the device clock from hailDate. Instances
 * move between Android components through Parcelable: writeToParcel and the Parcel constructor
 * must read and write fields in exactly the same order, and CREATOR connects the two. A static
 * builder returns a fully populated order with fixed values.
 */
package com.cyvolia.utracdriver.signup.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Locale;

public class OrderEntity implements Parcelable{

    private String orderId;
    private String orderNumber;
    private String orderStatus;
    private Date createdDate;
    private Date updatedDate;
    /**
     * Only this timestamp drives logic in this class: canRehail and secondsToAllowRehail measure
     * elapsed time from it, and a null value makes canRehail return false and secondsToAllowRehail
     * return 0.
     */
    private Date hailDate;
    private Date acceptDate;
    private Date cancelDate;
    private Date pickupDate;
    private Date deliveryDate;
    private String orderNote;
    /**
     * A null value makes canCalculateEtaToSender return false; it is written with writeParcelable,
     * so null is carried through a parcel round trip.
     */
    private LatLng senderLocation;
    private String senderLocationDescription;
    private String senderFavLocationId;
    private String senderFullAddress;
    private String receiverFullAddress;
    /**
     * The amount fields here are text; getTotalPrice, getDriverEarnings, getShopListDriverEarnings
     * and getDriverChange run them through Double.parseDouble, so a null value throws
     * NullPointerException and any text that is not a number throws NumberFormatException.
     */
    private String priceValue;
    private String deliveryValue;
    private String uTrackFeeValue;
    private String paymentMethod;
    private String expectedDeliveryTime;
    private String changeAmount;

    private Date scheduleTime;
    private boolean active;
    private boolean created;

    /**
     * Both hasLocationLatlng and canCalculateEtaToReceiver null-check this and its inner LatLng,
     * but only hasLocationLatlng also treats a latitude of exactly 0.0 as no location.
     */
    private LocationEntity deliveryLocation;

    private String shopArea;
    private String shopId;

    //state
    private boolean isCollapsed;
    /**
     * Set to true only by the String constructor or by setPagination, and carried through the
     * parcel with the other flag bytes.
     */
    private boolean isPagination;

    //sender/driver data
    private String driverId;
    private String driverName;
    private String driverPhoneNumber;
    private String driverCarDetails;
    private String driverIcon;
    private boolean isRated;
    private boolean isShopRated;

    private String senderIcon;
    private String senderName;
    private String senderPhoneNumber;

    //receiver data
    private String receiverName;
    private String receiverPhoneNumber;
    private String receiverIcon;

    private String receiverToken;

    private String type;
    private String payer;
    private boolean arrivedToShop;

    private String senderFlat;
    private String senderBuilding;
    private String senderFloor;
    private String senderStreet;
    private String senderAddressInfo;

    public boolean isPagination() {
        return isPagination;
    }


    public String getSenderLocationDescription() {
        return senderLocationDescription;
    }

    public void setSenderLocationDescription(String senderLocationDescription) {
        this.senderLocationDescription = senderLocationDescription;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public void setCancelDate(Date cancelDate) {
        this.cancelDate = cancelDate;
    }

    public String getSenderFavLocationId() {
        return senderFavLocationId;
    }

    public void setSenderFavLocationId(String senderFavLocationId) {
        this.senderFavLocationId = senderFavLocationId;
    }

    public String getReceiverToken() {
        return receiverToken;
    }

    public void setReceiverToken(String receiverToken) {
        this.receiverToken = receiverToken;
    }


    public void setPagination(boolean pagination) {
        isPagination = pagination;
    }

    /**
     * Leaves every field null, false or zero; callers such as getFakeOrder fill it through
     * setters.
     */
    public OrderEntity() {
    }

    /**
     * Produces an order whose only non-default field is isPagination = true; every id, date and
     * amount stays null, so the parse-based price methods throw on such an instance.
     */
    public OrderEntity(String key) {
        isPagination = true;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public Date getPickupDate() {
        return pickupDate;
    }

    public void setPickupDate(Date pickupDate) {
        this.pickupDate = pickupDate;
    }

    public String getSenderPhoneNumber() {
        return senderPhoneNumber;
    }

    public void setSenderPhoneNumber(String senderPhoneNumber) {
        this.senderPhoneNumber = senderPhoneNumber;
    }

    public String getDriverPhoneNumber() {
        return driverPhoneNumber;
    }

    public void setDriverPhoneNumber(String driverPhoneNumber) {
        this.driverPhoneNumber = driverPhoneNumber;
    }

    public LatLng getSenderLocation() {
        return senderLocation;
    }

    public void setSenderLocation(LatLng senderLocation) {
        this.senderLocation = senderLocation;
    }

    public boolean isRated() {
        return isRated;
    }

    public void setRated(boolean rated) {
        isRated = rated;
    }

    public boolean isShopRated() {
        return isShopRated;
    }

    public void setShopRated(boolean shopRated) {
        isShopRated = shopRated;
    }

    public String getDriverCarDetails() {
        return driverCarDetails;
    }

    public void setDriverCarDetails(String driverCarDetails) {
        this.driverCarDetails = driverCarDetails;
    }

    public String getSenderIcon() {
        return senderIcon;
    }

    public void setSenderIcon(String senderIcon) {
        this.senderIcon = senderIcon;
    }

    public void setDriverIcon(String driverIcon) {
        this.driverIcon = driverIcon;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getDriverIcon() {
        return driverIcon;
    }

    public String getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(String priceValue) {
        this.priceValue = priceValue;
    }

    public LocationEntity getDeliveryLocation() {
        return deliveryLocation;
    }

    public void setDeliveryLocation(LocationEntity deliveryLocation) {
        this.deliveryLocation = deliveryLocation;
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    public void setCollapsed(boolean collapsed) {
        isCollapsed = collapsed;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public String getShopArea() {
        return shopArea;
    }

    public void setShopArea(String shopArea) {
        this.shopArea = shopArea;
    }

    public String getExpectedDeliveryTime() {
        return expectedDeliveryTime;
    }

    public void setExpectedDeliveryTime(String expectedDeliveryTime) {
        this.expectedDeliveryTime = expectedDeliveryTime;
    }

    public String getDeliveryValue() {
        return deliveryValue;
    }

    public void setDeliveryValue(String deliveryValue) {
        this.deliveryValue = deliveryValue;
    }

    public String getuTrackFeeValue() {
        return uTrackFeeValue;
    }

    public void setuTrackFeeValue(String uTrackFeeValue) {
        this.uTrackFeeValue = uTrackFeeValue;
    }

    public String getReceiverPhoneNumber() {
        return receiverPhoneNumber;
    }

    public void setReceiverPhoneNumber(String receiverPhoneNumber) {
        this.receiverPhoneNumber = receiverPhoneNumber;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public Date getHailDate() {
        return hailDate;
    }

    public void setHailDate(Date hailDate) {
        this.hailDate = hailDate;
    }

    public Date getAcceptDate() {
        return acceptDate;
    }

    public void setAcceptDate(Date acceptDate) {
        this.acceptDate = acceptDate;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getChangeAmount() {
        return changeAmount;
    }

    public void setChangeAmount(String changeAmount) {
        this.changeAmount = changeAmount;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getReceiverIcon() {
        return receiverIcon;
    }

    public void setReceiverIcon(String receiverIcon) {
        this.receiverIcon = receiverIcon;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Requires a delivery location, its LatLng and a non-zero latitude; a point exactly on
     * latitude 0.0 therefore counts as missing, while longitude is never checked.
     */
    public boolean hasLocationLatlng(){

        return deliveryLocation != null
                && deliveryLocation.getLocation() != null
                && deliveryLocation.getLocation().latitude != 0.0;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     * Adds item price and delivery fee and rounds to two decimals. Locale.ENGLISH keeps a dot
     * separator and Western digits whatever the device locale is. Example: "21.45" + "3.22" gives
     * "24.67". The service fee is not included.
     */
    public String getTotalPrice(){
        double price = Double.parseDouble(priceValue);
        double delivery = Double.parseDouble(deliveryValue);
        double total = price + delivery;
        return String.format(Locale.ENGLISH, "%.2f", total);
    }

    public String getOrderPrice(){
        return priceValue;
    }

    /**
     * Delivery fee minus the service fee, formatted to two decimals; example "3.22" - "1.00" gives
     * "2.22". A fee larger than the delivery value yields a negative string such as "-0.50".
     */
    public String getDriverEarnings(){
        double delivery = Double.parseDouble(deliveryValue);
        double uTrackFee = Double.parseDouble(uTrackFeeValue);
        double earnings = delivery - uTrackFee;
        return String.format(Locale.ENGLISH, "%.2f", earnings);
    }

    /**
     * Same arithmetic as getDriverEarnings wrapped as "(+x)", so "3.22" and "1.00" give "(+2.22)";
     * the plus sign is fixed text and is placed before a negative number as well.
     */
    public String getShopListDriverEarnings(){
        double delivery = Double.parseDouble(deliveryValue);
        double uTrackFee = Double.parseDouble(uTrackFeeValue);
        double earnings = delivery - uTrackFee;
        return "(+" + String.format(Locale.ENGLISH, "%.2f", earnings) +")";
    }

    /**
     * Amount handed over minus the order total (price plus delivery), two decimals. Example:
     * change "30", price "21.45", delivery "3.22" gives 30 - 24.67 = "5.33"; a smaller amount
     * gives a negative result.
     */
    public String getDriverChange(){
        double change = Double.parseDouble(getChangeAmount()) - (Double.parseDouble(getPriceValue()) + Double.parseDouble(getDeliveryValue()));
        return String.format(Locale.ENGLISH, "%.2f", change);
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }


    public String getPayer() {
        return payer;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }



    /**
     * String concatenation turns a null orderNumber into "Ref No: null".
     */
    public String getOrderNumberText() {

        return "Ref No: " + orderNumber;
    }

    /**
     * A null orderNumber shows as "(null)".
     */
    public String getOrderNumberTextForTracking() {

        return "(" + orderNumber + ")";
    }

    /**
     * Only checks that a sender point exists; coordinates of 0.0 still count as usable.
     */
    public boolean canCalculateEtaToSender(){

        return senderLocation != null;
    }

    /**
     * Looser than hasLocationLatlng: a LatLng with latitude 0.0 passes here.
     */
    public boolean canCalculateEtaToReceiver(){

        return deliveryLocation != null && deliveryLocation.getLocation() != null;
    }

    /**
     * True only once more than secondsLimit whole seconds have passed since hailDate. Example:
     * hailed 90 s ago with limit 60 gives true; exactly 60 s gives false because the comparison is
     * strict. With no hail date the answer is always false.
     */
    public boolean canRehail(int secondsLimit){

        if(hailDate != null){

            Date now = new Date();
            // Integer division truncates, so 59.9 s counts as 59. A hailDate later than the device
            // clock gives a negative value, which never exceeds a non-negative limit.
            long seconds = (now.getTime() - hailDate.getTime()) / 1000;

            return seconds > secondsLimit;
        }
        else{

            return false;
        }


    }

    /**
     * Returns the whole seconds elapsed since hailDate, truncated by integer division, or 0 when
     * there is no hail date; a hail date ahead of the device clock yields a negative number.
     */
    public long secondsToAllowRehail(){

        if(hailDate != null){

            Date now = new Date();
            long seconds = (now.getTime() - hailDate.getTime()) / 1000;

            return seconds;
        }
        else{

            return 0;
        }
    }

    /**
     * Builds a populated order through the public setters so every field group, including a
     * delivery LocationEntity and composed car details, is set; a new object is returned on each
     * call.
     */
    public static OrderEntity getFakeOrder() {

        OrderEntity order = new OrderEntity();
        order.setOrderId("1231231");
        order.setOrderNumber("123123");
        order.setOrderStatus("created");
        order.setPriceValue("21.45");
        order.setDeliveryValue("3.22");
        order.setuTrackFeeValue("1.00");
        order.setPaymentMethod("Cash");
        order.setCreatedDate(new Date());
        order.setUpdatedDate(new Date());
        // Hail time is set to the moment of the call, so canRehail stays false until the given
        // limit has passed.
        order.setHailDate(new Date());
        order.setAcceptDate(null);
        order.setPickupDate(null);
        order.setCancelDate(null);
        order.setDeliveryDate(null);
        order.setOrderNote("new note");
        order.setPayer("receiver");

        order.setSenderIcon("https://images.example/temp/sample-icon.jpeg");
        order.setSenderName("fjsldfja asffdf ad asf");

        order.setReceiverName("fjdsf sfaaf");
        order.setReceiverIcon("https://images.example/temp/sample-icon.jpeg");


        order.setRated(false);
        order.setShopRated(false);

        order.setType("shop");
        order.setShopArea("");

        order.setSenderPhoneNumber("+962790000000");
        order.setSenderLocation(new LatLng(31, 35));
        order.setSenderFullAddress("khalda, amman");

        order.setShopId("ejrowejr");

        // The coordinates (31, 35) have a non-zero latitude, so hasLocationLatlng and both ETA
        // checks return true for this order.
        LocationEntity deliveryLocation = new LocationEntity();
        deliveryLocation.setPrimary(true);
        deliveryLocation.setTitle("شسيبسشيبس");
        deliveryLocation.setNote("");
        deliveryLocation.setDescription("بسيشبشسيب");
        deliveryLocation.setArea("بشبسيش");
        deliveryLocation.setObjectId("jsfdiajf");
        deliveryLocation.setLocation(new LatLng(31,35));
        order.setDeliveryLocation(deliveryLocation);



        order.setReceiverPhoneNumber("+962790000000");
        order.setReceiverFullAddress("نبتيسمشنب");

        order.setReceiverToken("sadfjiasdjf");

        order.setDriverId("afasf");
        order.setDriverPhoneNumber("+962790000000");
        order.setDriverName("fasdjfas");
        order.setDriverIcon("https://images.example/temp/sample-icon.jpeg");


        // Composes car details from four parts: " - " after the first and second and a newline
        // before the last. Each length check follows a non-empty append, so every separator is
        // added.
        String carDetails = "";
        carDetails = "" + "fskldaijfs";
        if (carDetails.length() > 0) {
            carDetails = carDetails + " - ";
        }
        carDetails = carDetails + "jsoadfo";
        if (carDetails.length() > 0) {
            carDetails = carDetails + " - ";
        }
        carDetails = carDetails + "fjsaofsaf";
        if (carDetails.length() > 0) {
            carDetails = carDetails + "\n";
        }
        carDetails = carDetails + "fkajsdf";
        order.setDriverCarDetails(carDetails);


        // Orders with status "canceled" or "completed" start collapsed; here the status is
        // "created", so isCollapsed keeps its default false.
        if(order.getOrderStatus().equals("canceled") || order.getOrderStatus().equals("completed")){

            order.setCollapsed(true);
        }

        return order;
    }


    public String getSenderFullAddress() {
        return senderFullAddress;
    }

    public void setSenderFullAddress(String senderFullAddress) {
        this.senderFullAddress = senderFullAddress;
    }

    public String getReceiverFullAddress() {
        return receiverFullAddress;
    }

    public void setReceiverFullAddress(String receiverFullAddress) {
        this.receiverFullAddress = receiverFullAddress;
    }

    public Date getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Date scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    public boolean isArrivedToShop() {
        return arrivedToShop;
    }

    public void setArrivedToShop(boolean arrivedToShop) {
        this.arrivedToShop = arrivedToShop;
    }

    public String getSenderStreet() {
        return senderStreet;
    }

    public void setSenderStreet(String senderStreet) {
        this.senderStreet = senderStreet;
    }

    public String getSenderFloor() {
        return senderFloor;
    }

    public void setSenderFloor(String senderFloor) {
        this.senderFloor = senderFloor;
    }

    public String getSenderBuilding() {
        return senderBuilding;
    }

    public void setSenderBuilding(String senderBuilding) {
        this.senderBuilding = senderBuilding;
    }

    public String getSenderFlat() {
        return senderFlat;
    }

    public void setSenderFlat(String senderFlat) {
        this.senderFlat = senderFlat;
    }

    public String getSenderAddressInfo() {
        return senderAddressInfo;
    }

    public void setSenderAddressInfo(String senderAddressInfo) {
        this.senderAddressInfo = senderAddressInfo;
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order below is the wire format: the Parcel constructor reads the same fields in
     * the same sequence, so adding or moving a field means changing both places identically, or
     * every later field is read into the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.orderId);
        dest.writeString(this.orderStatus);
        dest.writeString(this.priceValue);
        dest.writeString(this.deliveryValue);
        dest.writeString(this.uTrackFeeValue);
        dest.writeString(this.paymentMethod);
        // Booleans are stored as one byte, 1 or 0, and read back as "byte != 0".
        dest.writeByte(isCollapsed ? (byte) 1 : (byte) 0);
        dest.writeString(this.orderNote);
        dest.writeString(this.expectedDeliveryTime);
        dest.writeString(this.changeAmount);
        dest.writeString(this.senderIcon);
        dest.writeString(this.senderName);
        dest.writeString(this.senderPhoneNumber);
        dest.writeParcelable(this.senderLocation, flags);
        dest.writeString(this.senderLocationDescription);
        dest.writeString(this.senderFavLocationId);
        dest.writeString(this.shopArea);
        dest.writeString(this.shopId);
        dest.writeString(this.senderFullAddress);
        dest.writeString(this.driverId);
        dest.writeString(this.driverIcon);
        dest.writeString(this.driverName);
        dest.writeByte(isRated ? (byte) 1 : (byte) 0);
        dest.writeByte(isShopRated ? (byte) 1 : (byte) 0);
        dest.writeString(this.driverPhoneNumber);
        dest.writeString(this.driverCarDetails);
        dest.writeParcelable(this.deliveryLocation, flags);
        dest.writeString(this.receiverPhoneNumber);
        dest.writeString(this.receiverName);
        dest.writeString(this.receiverIcon);
        dest.writeString(this.receiverFullAddress);
        dest.writeString(this.orderNumber);
        dest.writeByte(isPagination ? (byte) 1 : (byte) 0);
        dest.writeString(this.receiverToken);
        dest.writeString(this.type);
        dest.writeString(this.payer);
        dest.writeByte(active ? (byte) 1 : (byte) 0);
        dest.writeByte(created ? (byte) 1 : (byte) 0);

        // Dates go through writeValue, which tags the type and also encodes null, so absent
        // timestamps such as acceptDate come back as null.
        dest.writeValue(this.getCreatedDate());
        dest.writeValue(this.getUpdatedDate());
        dest.writeValue(this.getHailDate());
        dest.writeValue(this.getAcceptDate());
        dest.writeValue(this.getPickupDate());
        dest.writeValue(this.getDeliveryDate());
        dest.writeValue(this.getCancelDate());
        dest.writeValue(this.getScheduleTime());
        dest.writeByte(arrivedToShop ? (byte) 1 : (byte) 0);
        dest.writeString(this.senderStreet);
        dest.writeString(this.senderFloor);
        dest.writeString(this.senderBuilding);
        dest.writeString(this.senderFlat);
        dest.writeString(this.senderAddressInfo);
    }

    /**
     * Mirrors writeToParcel field for field. Only the framework is meant to call it, through
     * CREATOR.
     */
    protected OrderEntity(Parcel in) {
        this.orderId = in.readString();
        this.orderStatus = in.readString();
        this.priceValue = in.readString();
        this.deliveryValue = in.readString();
        this.uTrackFeeValue = in.readString();
        this.paymentMethod = in.readString();
        this.isCollapsed = in.readByte() != 0;
        this.orderNote = in.readString();
        this.expectedDeliveryTime = in.readString();
        this.changeAmount = in.readString();
        this.senderIcon = in.readString();
        this.senderName = in.readString();
        this.senderPhoneNumber = in.readString();
        // Nested parcelables need their class's loader so the framework can instantiate LatLng and
        // LocationEntity, and a null written on the other side is read back as null.
        this.senderLocation = in.readParcelable(LatLng.class.getClassLoader());
        this.senderLocationDescription = in.readString();
        this.senderFavLocationId = in.readString();
        this.shopArea = in.readString();
        this.shopId = in.readString();
        this.senderFullAddress = in.readString();
        this.driverId = in.readString();
        this.driverIcon = in.readString();
        this.driverName = in.readString();
        this.isRated = in.readByte() != 0;
        this.isShopRated = in.readByte() != 0;
        this.driverPhoneNumber = in.readString();
        this.driverCarDetails = in.readString();
        this.deliveryLocation = in.readParcelable(LocationEntity.class.getClassLoader());
        this.receiverPhoneNumber = in.readString();
        this.receiverName = in.readString();
        this.receiverIcon = in.readString();
        this.receiverFullAddress = in.readString();
        this.orderNumber = in.readString();
        this.isPagination = in.readByte() != 0;
        this.receiverToken = in.readString();
        this.type = in.readString();
        this.payer = in.readString();
        this.active = in.readByte() != 0;
        this.created = in.readByte() != 0;

        // readValue returns Object and may return null, so each value is cast to Date and passed
        // through the setter, preserving missing timestamps.
        this.setCreatedDate( (Date) in.readValue(Date.class.getClassLoader()) );
        this.setUpdatedDate( (Date) in.readValue(Date.class.getClassLoader()) );
        this.setHailDate( (Date) in.readValue(Date.class.getClassLoader()) );
        this.setAcceptDate( (Date) in.readValue(Date.class.getClassLoader()) );
        this.setPickupDate( (Date) in.readValue(Date.class.getClassLoader()) );
        this.setDeliveryDate( (Date) in.readValue(Date.class.getClassLoader()) );
        this.setCancelDate( (Date) in.readValue(Date.class.getClassLoader()) );
        this.setScheduleTime( (Date) in.readValue(Date.class.getClassLoader()) );

        this.arrivedToShop = in.readByte() != 0;
        this.senderStreet = in.readString();
        this.senderFloor = in.readString();
        this.senderBuilding = in.readString();
        this.senderFlat = in.readString();
        this.senderAddressInfo = in.readString();
    }

    /**
     * Required static hook for Parcelable: createFromParcel delegates to the protected Parcel
     * constructor, and newArray allocates a typed array whose slots start as null.
     */
    public static final Creator<OrderEntity> CREATOR = new Creator<OrderEntity>() {
        @Override
        public OrderEntity createFromParcel(Parcel source) {
            return new OrderEntity(source);
        }

        @Override
        public OrderEntity[] newArray(int size) {
            return new OrderEntity[size];
        }
    };

    /**
     * Only a null senderAddressInfo counts as missing; an empty string is reported as an address,
     * and the other sender address fields are not checked.
     */
    public boolean hasSenderAddress() {
        return senderAddressInfo != null;
    }
}
