/*
 * Shows a login prompt dialog with four tap targets and records in AdSessionManager whether it is
 * on screen. Three targets open RegistAndLoginActivity and then dismiss. The first two pass
 * direct_type 0 or 1, and the third passes no extra. The close icon only dismisses. show sets the
 * dialogShowing flag and dismiss clears it; cancel() on the back key also ends in dismiss(), so
 * the flag is cleared there too.
 */
package cn.ralvitor.ecalendar.sync;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.AdSessionManager;

public class GuideLoginDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private View contentView;

	public GuideLoginDialog(Context context) {
		super(context, R.style.no_background_dialog);
		this.context = context;
		// Inflated with no parent, so the layout params are set here to wrap content in both
		// directions.
		contentView = LayoutInflater.from(context).inflate(R.layout.dialog_guide_login, null);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		initViews();
		// Touches outside do not close the dialog; only its targets or the back key do.
		setCanceledOnTouchOutside(false);
		setContentView(contentView);
	}

	private void initViews() {
		((LinearLayout) contentView.findViewById(R.id.ll_login_weixin)).setOnClickListener(this);
		((LinearLayout) contentView.findViewById(R.id.ll_login_qq)).setOnClickListener(this);
		((LinearLayout) contentView.findViewById(R.id.ll_login_more)).setOnClickListener(this);
		((ImageView) contentView.findViewById(R.id.image_close)).setOnClickListener(this);

	}

	@Override
	public void show() {
		super.show();
		// Set after super.show(), so the flag turns true only once the dialog is showing.
		AdSessionManager.getInstance().setDialogShowing(true);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		AdSessionManager.getInstance().setDialogShowing(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_login_weixin: {
				Intent intent = new Intent(context, RegistAndLoginActivity.class);
				intent.putExtra("direct_type", 0);
				context.startActivity(intent);
				this.dismiss();
				break;
			}
			case R.id.ll_login_qq: {
				Intent intent = new Intent(context, RegistAndLoginActivity.class);
				intent.putExtra("direct_type", 1);
				context.startActivity(intent);
				this.dismiss();
				break;
			}
			case R.id.ll_login_more: {
				// No direct_type extra is added here, leaving RegistAndLoginActivity with whatever
				// default it uses.
				Intent intent = new Intent(context, RegistAndLoginActivity.class);
				context.startActivity(intent);
				this.dismiss();
				break;
			}
			case R.id.image_close:
				this.dismiss();
				break;
			default:
				break;
		}
	}

}
