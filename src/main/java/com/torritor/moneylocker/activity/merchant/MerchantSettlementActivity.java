/*
 * Shows the merchant's settlement card and settlement mode, and links to the card details, a fee
 * explanation and the screen for changing the mode. Both lookups run in onResume, so the screen
 * refreshes each time the user returns from those screens. The card callback shows a masked card
 * number and holder name and loads the bank logo. The merchant callback turns d0_flag into a label
 * and decides whether the change button appears. d0Flag is shared between that callback and the
 * click handler, which forwards it.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.DrawCard;
import com.torritor.moneylocker.bean.Merchant;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.helper.SettleCardLoader;
import com.torritor.moneylocker.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MerchantSettlementActivity extends BaseActivity {


    private RelativeLayout bankCardLayout;
    private RelativeLayout rateExplainLayout;
    private ImageView bankLogoView;
    private TextView bankNameView;
    private TextView bankCardNumView;
    private TextView nameView;
    private TextView settlementTypeView;
    private TextView changeSettlementButton;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    /**
     * Holds the last loaded d0_flag. It starts as "" and is sent to ChangeSettlementTypeActivity
     * as "d0_flag".
     */
    private String d0Flag = "";
    private TextView arrowView;

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {

            case R.id.rateExplain_layout://结算费率说明
                startActivity(new Intent(this,SettlementDescriptionActivity.class));
                break;
            case R.id.bankCardInfo://跳转到结算卡信息界面

                startActivity(new Intent(this, SettlementCardActivity.class));
                break;

            case R.id.changeSettlementType://跳转到结算方式修改界面
                Intent intent = new Intent(this, ChangeSettlementTypeActivity.class);
                intent.putExtra("d0_flag",d0Flag);
                startActivity(intent);
                break;


        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_settlement_layout);
        setTitleText("结算信息");
        bankCardLayout = (RelativeLayout) findViewById(R.id.bankCardInfo);

        rateExplainLayout = (RelativeLayout) findViewById(R.id.rateExplain_layout);
        rateExplainLayout.setOnClickListener(this);
        bankLogoView = (ImageView) findViewById(R.id.bankLogo);
        bankNameView = (TextView) findViewById(R.id.bankName);
        bankCardNumView = (TextView) findViewById(R.id.bankCardNum);
        nameView = (TextView) findViewById(R.id.name);
        settlementTypeView = (TextView) findViewById(R.id.settlementType);
        changeSettlementButton = (TextView) findViewById(R.id.changeSettlementType);
        arrowView = (TextView) findViewById(R.id.rightArrows);

        // Starts invisible so it cannot be tapped before the settlement mode loads; the merchant
        // callback shows it only for a known flag.
        changeSettlementButton.setVisibility(View.INVISIBLE);
        changeSettlementButton.setOnClickListener(this);
        imageLoader = ImageLoader.getInstance();
        // Null placeholders leave the logo empty while loading, for an empty URI and on failure;
        // loaded logos are cached in memory.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(null).showImageForEmptyUri(null)
                .showImageOnFail(null).cacheInMemory(true).build();


    }

    @Override
    protected void onResume() {
        super.onResume();

        //结算卡信息
        SettleCardLoader.loadSettleCard(this, new SettleCardLoader.SettleCardCallback() {
            @Override
            public void onResult(DrawCard settleCard) {
                // Masks the card as the first four and last four characters around "****", e.g.
                // "6222000011112222" becomes "6222****2222". A blank id leaves the view unchanged,
                // and a shorter id falls back to the raw text.
                String cardId = settleCard.getCardid();
                if (StringUtil.isNotBlank(cardId)) {
                    try {
                        cardId = cardId.substring(0, 4) + "****" + cardId.substring(cardId.length() - 4);
                        bankCardNumView.setText(cardId);
                    } catch (Exception e) {
                        bankCardNumView.setText(settleCard.getCardid());
                    }

                }

                String name = settleCard.getTruename();
                if (StringUtil.isNotBlank(name)) {
                    try {
                        // Shows "*" plus the holder's last character; the catch shows the raw name
                        // if masking throws.
                        name = "*" + name.substring(name.length() - 1);
                        nameView.setText(name);
                    } catch (Exception e) {
                        nameView.setText(settleCard.getTruename());
                    }


                }
                bankNameView.setText(settleCard.getBank_name());
                arrowView.setVisibility(View.VISIBLE);
                // The card row becomes clickable, and the arrow appears, only after a card result
                // arrives, so the details screen is reachable only once a card has been loaded.
                bankCardLayout.setOnClickListener(MerchantSettlementActivity.this);
                // The logo URL is built from the bank segment, e.g. segment "01" gives
                // bankImageUrl + "b01.png".
                imageLoader.displayImage(AppConfig.bankImageUrl + "b" + settleCard.getBank_segment() + ".png",
                        bankLogoView, imageOptions);//添加银行logo
            }
        });

        //结算方式
        MerchantInfoLoader.loadMerchant(this, new MerchantInfoLoader.MerchantCallback() {
            @Override
            public void onResult(Merchant merchant) {
                d0Flag = merchant.getD0_flag();

                // "0" and "2" both display T1, "1" and "3" display the two D0 labels, and each of
                // these shows the change button. Any other flag hides it with GONE.
                switch (d0Flag) {
                    case "0":
                        settlementTypeView.setText("T1结算");
                        changeSettlementButton.setVisibility(View.VISIBLE);
                        break;
                    case "1":
                        settlementTypeView.setText("D0秒到");
                        changeSettlementButton.setVisibility(View.VISIBLE);
                        break;
                    case "2":
                        settlementTypeView.setText("T1结算");
                        changeSettlementButton.setVisibility(View.VISIBLE);
                        break;
                    case "3":
                        settlementTypeView.setText("D0结算");
                        changeSettlementButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        changeSettlementButton.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }
}
