/*
 * A view holder that looks up one balance card's views once, in its constructor. populate fills
 * them from a BalanceEntity each time the row is bound. Every view is set on both the present and
 * the missing branch, so a recycled card keeps nothing from its previous row.
 */
package com.cyvolia.utracdriver.driver.views;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.driver.entities.BalanceEntity;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One balance card (item_balance). The card carries its BalanceEntity as tag, which
 * BalanceAdapter reads on a click.
 */
public class BalanceViewHolder extends RecyclerView.ViewHolder {

    public ConstraintLayout constraintLayout;
    private final ImageView image;
    private final TextView text, orderNumber, date, value;

    public BalanceViewHolder(View view, FragmentActivity activity) {
        super(view);
        constraintLayout = view.findViewById(R.id.layout_balance);
        image = view.findViewById(R.id.balance_image);
        text = view.findViewById(R.id.balance_text);
        orderNumber = view.findViewById(R.id.order_number);
        date = view.findViewById(R.id.balance_date);
        value = view.findViewById(R.id.balance_value);
    }

    public void populate(BalanceEntity balance, FragmentActivity activity) {
        // The tag is replaced on every bind, so a click always reads the row shown now.
        constraintLayout.setTag(balance);
        // Without a text the raw type is shown, such as "deposit".
        text.setText(balance.getBalanceText() != null ? balance.getBalanceText() : balance.getBalanceType());
        if (balance.getOrderNumber() != null) {
            // An order number "123" shows as "#123".
            orderNumber.setText("#" + balance.getOrderNumber());
            orderNumber.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than an empty text, so the card has no blank space for a row without an
            // order.
            orderNumber.setVisibility(View.GONE);
        }
        // 12-hour time with an English AM/PM marker; a null date shows as empty text.
        date.setText(balance.getBalanceDate() != null ?
                new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH).format(balance.getBalanceDate()) : "");
        // English formatting always gives a '.' decimal: -3.5 shows as "-3.50" in red, and 0 as
        // "0.00" in green.
        value.setText(String.format(Locale.ENGLISH, "%.2f", balance.getBalanceValue()));
        value.setTextColor(ContextCompat.getColor(activity, balance.getBalanceValue() < 0 ? R.color.red : R.color.green));
        // A null or empty URL clears the image, so a recycled card does not keep an earlier row's
        // picture.
        if (!TextUtils.isEmpty(balance.getImageUrl())) {
            Picasso.get().load(balance.getImageUrl()).into(image);
        } else {
            image.setImageDrawable(null);
        }
    }
}
