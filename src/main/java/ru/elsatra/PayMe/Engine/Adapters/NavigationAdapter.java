/*
 * Builds the six rows of a navigation drawer list. getCount fixes the count at six, and getView
 * inflates a fresh view on each call without reusing convertView. Position 0 returns a separate
 * user-info view filled from PMEngine.CurrentUser. Positions 1 to 4 set a title on a standard
 * drawer item. Position 5 also swaps in an exit icon and hides the separator. No array entries are
 * stored; the constructor's resource id is only passed to the superclass.
 */
package ru.elsatra.PayMe.Engine.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PayMe.R;

public class NavigationAdapter extends ArrayAdapter{
    private Context context;
    private final String TAG = "NavigationAdapter";

    public NavigationAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and the selector background is set only on this
        // item, so the user-info view returned for position 0 does not get it.
        View item = View.inflate(context, R.layout.layout_drawer_list_item, null);
        item.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_item_selector));

        ImageView ivNavIamge    = (ImageView) item.findViewById(R.id.ivNavIamge2);
        TextView tvNavTitle     = (TextView) item.findViewById(R.id.tvNavTitle);
        FrameLayout flSeprartor = (FrameLayout) item.findViewById(R.id.flSeprartor);

        switch (position) {
            case 0:
                View userInfoView = View.inflate(context, R.layout.layout_view_userinfo, null);
                TextView tvUserName = (TextView) userInfoView.findViewById(R.id.tvUserName);
                TextView tvMinPay = (TextView) userInfoView.findViewById(R.id.tvMinPay);
                TextView tvMinPayCurrency = (TextView) userInfoView.findViewById(R.id.tvMinPayCurrency);
                TextView tvMaxPayCurrency = (TextView) userInfoView.findViewById(R.id.tvMaxPayCurrency);
                TextView tvMaxPay = (TextView) userInfoView.findViewById(R.id.tvMaxPay);
                // CurrentUser is read each time the row is drawn; when it is null, the user-info
                // view is returned with its fields as inflated.
                LoginResponse user = PMEngine.CurrentUser;
                if (user != null) {
                    tvUserName.setText(String.format("%s/%s", user.client_name, user.user_name));
                    // Locale.US makes the decimal separator a dot, and %6.2f pads to a width of
                    // six, so a limit of 50.0 shows as " 50.00".
                    tvMinPay.setText(String.format(Locale.US, "%6.2f", user.limits.min_transaction));
                    tvMaxPay.setText(String.format(Locale.US, "%6.2f", user.limits.max_transaction));
                    tvMinPayCurrency.setText(user.currency.symbol);
                    // Both currency labels load the same asset font again on every call.
                    tvMinPayCurrency.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
                    tvMaxPayCurrency.setText(user.currency.symbol);
                    tvMaxPayCurrency.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
                }
                return userInfoView;
            case 1:
                tvNavTitle.setText("Новый платёж");
                break;
            case 2:
                tvNavTitle.setText("История платежей");
                break;
            case 3:
                tvNavTitle.setText("Настройки");
                break;
            case 4:
                tvNavTitle.setText("О программе");
                break;
            case 5:
                // The last row hides its separator and shows the exit icon instead of the inflated
                // image.
                flSeprartor.setVisibility(View.GONE);
                ivNavIamge.setImageDrawable(context.getResources().getDrawable(R.drawable.exit_icon));
                tvNavTitle.setText("Выход");
                break;
        }
        return item;
    }

    @Override
    public int getCount() {
        // Fixed at six to match the switch in getView; any higher position would fall through the
        // switch and show an item with its inflated title.
        return 6;
    }
}
