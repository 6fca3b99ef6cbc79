/*
 * Shows the result of a settlement-mode change, with the title and text chosen by the opt extra
 * from ChangeSettlementTypeActivity, and leads back to the merchant settlement screen.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;

public class ChangeSettlementTypeCompleteActivity extends BaseActivity {

  /**
   * opt 1 comes from the T1 option, 2 from D0 to balance and 3 from D0 to bank card, as sent by
   * ChangeSettlementTypeActivity.
   */
  private int opt;
  private TextView descriptionView;
  private TextView description2View;
  private Button nextButton;


  @Override
  protected void onViewClick(View v) {
    switch (v.getId()) {
      case R.id.next: {
        Intent intent = new Intent(this, MerchantSettlementActivity.class);
        // If a MerchantSettlementActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes
        // the screens above it, including this one, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        break;
      }
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.change_settlement_type_complete_layout);

    descriptionView = (TextView)findViewById(R.id.description);
    description2View = (TextView)findViewById(R.id.description2);
    nextButton = (Button)findViewById(R.id.next);
    nextButton.setOnClickListener(this);

    // The default of -1 matches no branch, which leaves the layout's own title and text.
    opt = getIntent().getIntExtra("opt", -1);
    if (opt == 1) {
      setTitleText("T+1结算申请");
      descriptionView.setText("您的T+1结算申请已提交，实时生效！");
      description2View.setVisibility(View.GONE);
    } else if (opt == 2) {
      setTitleText("D0结算申请");
      descriptionView.setText("您的D0结算申请已提交！");
      // Only the D0-to-balance case keeps the second line, since its text says the change waits on
      // review.
      description2View.setText("审核完成后，结算周期会更改，请关注！");
    } else if (opt == 3){
      setTitleText("D0秒到申请");
      descriptionView.setText("您的D0秒到申请已提交，实时生效！");
      description2View.setVisibility(View.GONE);
    }

  }

}
