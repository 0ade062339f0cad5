/*
 * Static helpers that build and show AlertDialogs and PopupMenus, returning the dialog so the
 * caller can keep or dismiss it. Confirm and message dialogs pass the caller's listeners straight
 * to the builder. The input dialog takes over the OK button's clicks after show, so the dialog
 * stays open. Choice menus report the index of the picked item as its menu id. Order confirmations
 * format an OrderRequest as styled text and call the callback only on OK.
 */
package com.hc.hctrader.module.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.base.quote.util.InstrumentCache;

/**
 * 通用对话框：确认、提示、输入、选择菜单与下单确认。
 */
public class DialogHelper {

	/** 确认框被取消（返回键或点击外部） */
	public interface DialogCancelCallback {
		void onCancel();
	}

	/** 菜单中选中了第几项 */
	public interface ChoiceListener {
		void onChoice(int choice);
	}

	/** 持仓菜单中的附加操作 */
	public interface PositionMenuActionListener {
		void onAction(int menuId);
	}

	/** 用户确认下单 */
	public interface ConfirmCallback {
		void onConfirm();
	}

	/** 输入框的确定按钮；对话框不会自动关闭，由回调决定 */
	public interface InputCallback<T> {
		void onClick(Dialog dialog, T value);
	}

	/** 持仓显示方式：0 按合约，1 按订单 */
	private static final String[] POSITION_MODES = {"按合约显示", "按订单显示"};
	/** 止盈止损类型：0 价格，1 点差，2 百分比 */
	private static final String[] LIMIT_TYPES = {"价格", "点差", "百分比"};
	/**
	 * Menu id of the extra item, kept outside the choice ids 0 and 1 so the click handler can tell
	 * it apart.
	 */
	private static final int MENU_ACTION_REVERSE_OPEN = 100;

	/**
	 * 确认框（无标题）
	 */
	public static Dialog showConfirmDialog(Context context, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		// The full method skips a null title, so this dialog has no title and no cancel callback.
		return showConfirmDialog(context, null, message, positiveText, negativeText, positiveListener, negativeListener, null);
	}

	public static Dialog showConfirmDialog(Context context, String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		return showConfirmDialog(context, title, message, positiveText, negativeText, positiveListener, negativeListener, null);
	}

	public static Dialog showConfirmDialog(Context context, String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
			final DialogCancelCallback cancelCallback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// An empty or null title is left out rather than set as blank text.
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(positiveText, positiveListener);
		builder.setNegativeButton(negativeText, negativeListener);
		// Without a cancel callback, back or an outside touch simply closes the dialog, and
		// neither button listener runs.
		if (cancelCallback != null) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelCallback.onCancel();
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * 提示框，只有一个确定按钮；关闭时通知 dismissListener（可为 null）
	 */
	public static Dialog showMessageDialog(Context context, String title, CharSequence message,
			DialogInterface.OnDismissListener dismissListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}
		// With a null listener, OK only closes the dialog, which still reaches the dismiss
		// listener.
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		if (dismissListener != null) {
			// Set on the built dialog, so it runs whichever way the dialog closes, whether by OK
			// or by back.
			dialog.setOnDismissListener(dismissListener);
		}
		dialog.show();
		return dialog;
	}

	/**
	 * 输入框：确定时把输入内容交给回调，对话框保持打开直到回调关闭它
	 */
	public static Dialog showInputDialog(Context context, String title, final InputCallback<String> callback) {
		final EditText input = new EditText(context);
		// The keyboard allows digits only; an empty string still reaches the callback after
		// trimming.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(input)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.show();
		// The button exists only after show. Replacing its click listener here stops AlertDialog
		// from closing on OK, so the callback has to dismiss the dialog itself.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onClick(dialog, input.getText().toString().trim());
			}
		});
		return dialog;
	}

	/**
	 * 持仓显示方式菜单（按合约 / 按订单），当前方式打勾
	 */
	public static void showPositionMenu(FragmentActivity activity, int current, ChoiceListener listener, View anchor) {
		showPositionMenu(activity, current, listener, null, anchor);
	}

	/**
	 * 持仓显示方式菜单，另带一个“反向开仓”操作（actionListener 不为 null 时）
	 */
	public static void showPositionMenu(FragmentActivity activity, int current, final ChoiceListener listener,
			final PositionMenuActionListener actionListener, View anchor) {
		PopupMenu menu = createChoiceMenu(activity, POSITION_MODES, current, listener, anchor);
		if (actionListener != null) {
			// Added with an order equal to the number of choices, so it appears after them, at the
			// end.
			menu.getMenu().add(Menu.NONE, MENU_ACTION_REVERSE_OPEN, POSITION_MODES.length, "反向开仓");
			final PopupMenu.OnMenuItemClickListener choice = createChoiceClick(listener);
			// Replaces the listener set in createChoiceMenu: the reverse-open id goes to
			// actionListener, and every other id gets the same choice handling as before.
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == MENU_ACTION_REVERSE_OPEN) {
						actionListener.onAction(item.getItemId());
						return true;
					}
					return choice.onMenuItemClick(item);
				}
			});
		}
		menu.show();
	}

	/**
	 * 止盈止损类型菜单（价格 / 点差 / 百分比）
	 */
	public static void showLimitMenu(FragmentActivity activity, int current, ChoiceListener listener, View anchor) {
		createChoiceMenu(activity, LIMIT_TYPES, current, listener, anchor).show();
	}

	private static PopupMenu createChoiceMenu(Context context, String[] items, int current, ChoiceListener listener, View anchor) {
		PopupMenu menu = new PopupMenu(context, anchor);
		for (int i = 0; i < items.length; i++) {
			// Item id and order both equal the array index, which is the value ChoiceListener
			// receives. A current value outside 0..length-1 leaves every item unchecked.
			menu.getMenu().add(0, i, i, items[i]).setCheckable(true).setChecked(i == current);
		}
		// Makes group 0 exclusive, so the current choice shows as the single checked item.
		menu.getMenu().setGroupCheckable(0, true, true);
		menu.setOnMenuItemClickListener(createChoiceClick(listener));
		return menu;
	}

	private static PopupMenu.OnMenuItemClickListener createChoiceClick(final ChoiceListener listener) {
		return new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The click is reported as handled even when there is no listener.
				if (listener != null) {
					listener.onChoice(item.getItemId());
				}
				return true;
			}
		};
	}

	/**
	 * 下单确认：合约、买卖开平、价格（0 为市价）、手数
	 *
	 * @param quote     合约当前行情
	 * @param orderType 调用方的下单类型（开仓/平仓等），方向一栏已由 order 给出
	 */
	public static Dialog showOrderConfirm(FragmentActivity activity, OrderRequest order, Order quote, int orderType,
			ConfirmCallback callback) {
		return confirm(activity, "下单确认", describeOrder(order), callback);
	}

	/**
	 * 预埋单确认
	 */
	public static Dialog showPreOrderConfirm(FragmentActivity activity, OrderRequest order, int orderType,
			ConfirmCallback callback) {
		return confirm(activity, "预埋单确认", describeOrder(order), callback);
	}

	private static CharSequence describeOrder(OrderRequest order) {
		// The request carries the instrument code in accountId, the price times the divide rate in
		// quantity (0 at market) and the volume in timeInForce (see TradeOrderService.placeOrder).
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append("合约：").append(order.getAccountId()).append('\n');
		// Colored by direction and worded by side, both through TradeTextFormat.
		sb.append("方向：").append(TradeTextFormat.colorizeBuyOrSell(order.getDirection(),
				TradeTextFormat.operationText(order.getSide()).toString())).append('\n');
		// A quantity of 0 shows as the market price; any other value is divided by the
		// instrument's divide rate to get the price back.
		sb.append("价格：").append(order.getQuantity() == 0 ? "市价" : String.valueOf(order.getQuantity()
				/ InstrumentCache.getInstrumentByCode(order.getAccountId()).getDivideRate())).append('\n');
		sb.append("数量：").append(String.valueOf(order.getTimeInForce())).append("手");
		return sb;
	}

	private static Dialog confirm(Context context, String title, CharSequence message, final ConfirmCallback callback) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only OK confirms; cancel, back or an outside touch closes the dialog
						// without calling back.
						callback.onConfirm();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.show();
		return dialog;
	}
}
