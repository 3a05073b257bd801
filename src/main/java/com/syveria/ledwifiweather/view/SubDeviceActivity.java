/*
 * Shows one sub-device of the current device group, lets the user rename it, and opens the screens
 * for changing or deleting sub-devices. The device shown comes from the launching intent, or from
 * DeviceListManager's current device if the intent has none. Renaming writes the new name into the
 * manager's cached current device and refreshes the header. It then sends the name to the hardware
 * as command 26. The dialog field is shared by the back key, the back button and the rename
 * dialog's buttons, and each of them dismisses a showing dialog before it would finish the screen.
 */
package com.syveria.ledwifiweather.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.Entity;
import com.syveria.ledwifiweather.entity.BriteTecAddress;

import app.core.ActivityStack;
import app.core.ChineseLengthFilter;
import app.core.DeviceListManager;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.Logger;
import app.util.SystemUtil;
import app.util.ToastUtil;

public class SubDeviceActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private View rootView;
    /**
     * Only used to fill the header in initViews; rename and delete act on DeviceListManager's
     * current device instead.
     */
    private BriteTecAddress subDevice;
    private TextView renameTv;
    /**
     * Null whenever no rename dialog exists; every dismissal path also sets it to null, so the
     * back handlers can tell a showing dialog apart from none.
     */
    private AlertDialog dialog;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A showing dialog absorbs the back press: it is dismissed and the screen stays
                // open. A dialog that exists but is not showing does not block finishing.
                if (null != dialog) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    } else {
                        finish();
                        overridePendingTransition(TransitionRes.backEnter, TransitionRes.backExit);
                    }
                } else {
                    finish();
                    overridePendingTransition(TransitionRes.backEnter, TransitionRes.backExit);
                }
                // Returning true consumes the back key, so the default back handling does not also
                // run.
                return true;
            default:
                break;
        }
        // Other keys, such as volume, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in initData, so the stack holds this screen only while it is
        // alive.
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    int getTitleBarId() {
        return IdRes.subDeviceTitleBar;
    }

    @Override
    int getLayoutId() {
        return LayoutRes.activitySubDevice;
    }

    @Override
    void initData(Bundle savedInstanceState) {
        context = SubDeviceActivity.this;
        ActivityStack.getInstance().addActivity(this);

        // The extra is expected to be an Entity wrapping the device under the key subDevice. A
        // missing extra gives null and falls through to the fallback below.
        Entity<BriteTecAddress> entity = (Entity<BriteTecAddress>) getIntent().getSerializableExtra("subDevice");
        if (null != entity) {
            subDevice = entity.getVar();
        }
        // Covers both a missing extra and an Entity whose value is null.
        if (null == subDevice) {
            subDevice = DeviceListManager.getInstance().getCurrentDevice();
        }
    }

    @Override
    void bindListeners() {
        // rootView is the header that initViews looks up, so this must run after initViews; the
        // last two buttons are searched in the whole layout.
        rootView.findViewById(IdRes.subDeviceBackButton).setOnClickListener(this);
        rootView.findViewById(IdRes.subDeviceRenameButton).setOnClickListener(this);
        findViewById(IdRes.changeSubdeviceButton).setOnClickListener(this);
        findViewById(IdRes.deleteDeviceButton).setOnClickListener(this);
    }

    @Override
    void initViews() {
        rootView = findViewById(IdRes.subDeviceHeader);
        renameTv = rootView.findViewById(IdRes.subDeviceNameText);
        if (null != subDevice) {
            showSubDeviceName(subDevice);
        }
    }

    @Override
    public void onStateChanged(final int state) {

    }

    @Override
    public void onCommandSent(int cmd) {

    }

    private void showSubDeviceName(BriteTecAddress device) {
        // The format resource is filled with the name first and the sub-ID second; for example, a
        // device named Lamp with sub-ID 3 passes Lamp and 3.
        String subId = String.valueOf(device.getSubID());
        renameTv.setText(String.format(getResources().getString(ResIds.subDeviceNameFormat), device.getName(), subId));
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == IdRes.changeSubdeviceButton) {
            SystemUtil.startActivityWithStringExtra(context,
                    ChangeSubdeviceActivity.class, TransitionRes.forwardEnter, TransitionRes.forwardExit, null, null, true);

        } else if (id == IdRes.deleteDeviceButton) {
            Entity<BriteTecAddress> entity = new Entity<>();
            // The manager's current device is passed under the key device, not subDevice.
            entity.setVar(DeviceListManager.getInstance().getCurrentDevice());
            SystemUtil.startActivityWithEntity(context, DeleteDeviceActivity.class,
                    TransitionRes.forwardEnter, TransitionRes.forwardExit, entity, "device", true);

        } else if (id == IdRes.subDeviceBackButton) {

            dismissDialogOrFinish();
        } else if (id == IdRes.subDeviceRenameButton) {

            // Renaming is offered only when the current group is not empty and its first member
            // reports a state above zero; otherwise the tap does nothing.
            if (DeviceListManager.getInstance().getCurrentGroup().size() > 0) {
                if (DeviceListManager.getInstance().getCurrentGroup().get(0).getState() > 0) {//设备状态正常
                    String newName = renameTv.getText().toString();
                    // Everything from the first '(' on is cut, so the edit field gets the bare
                    // name: Kitchen(3) becomes Kitchen.
                    if (!TextUtils.isEmpty(newName) && newName.contains("(")) {
                        newName = newName.substring(0, newName.indexOf("("));
                    }
                    showRenameDialog(newName);
                }
            }
        }
    }


    /**
     * Same back logic as onKeyDown, used by the on-screen back button.
     */
    private void dismissDialogOrFinish() {

        if (null != dialog) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            } else {
                finish();
                overridePendingTransition(TransitionRes.backEnter, TransitionRes.backExit);
            }

        } else {
            finish();
            overridePendingTransition(TransitionRes.backEnter, TransitionRes.backExit);
        }
    }

    private void showRenameDialog(String oldName) {
        if (null == context) return;
        // Each call builds a fresh dialog, and dismisses the old one first if it is showing, so
        // this method leaves only one rename dialog on screen.
        if (null == dialog) {
            dialog = new AlertDialog.Builder(context).create();
        } else {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            dialog = new AlertDialog.Builder(context).create();
        }
        if (context != null && !dialog.isShowing() && !this.isFinishing()) {
            // Not cancelable, so the back key and outside touches do not close it; only the cancel
            // and confirm buttons do.
            dialog.setCancelable(false);
            // show() comes before setContentView because AlertDialog builds its own content when
            // it is first shown, and that would replace the custom layout.
            dialog.show();

            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(LayoutRes.renameDialog, null);
            Window window = dialog.getWindow();
            // With MATCH_PARENT in both directions the transparent window fills the screen
            // and the layout positions itself.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            window.setContentView(dialogView);
            // AlertDialog sets this flag when it finds no input view, which keeps the soft
            // keyboard from opening for the EditText; clearing it lets the keyboard appear.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            final EditText editText = window.findViewById(IdRes.renameEdit);
            editText.setText(oldName);
            // Puts the cursor after the last character; a null name is skipped because its length
            // cannot be read.
            if (null != oldName) {
                editText.setSelection(oldName.length());
            }
            final ImageButton clearButton = window.findViewById(IdRes.renameClearButton);
            TextView confirm = window.findViewById(IdRes.renameConfirmButton);
            TextView cancel = window.findViewById(IdRes.renameCancelButton);
            // Replaces any filters from the layout with a single ChineseLengthFilter built with
            // 16.
            editText.setFilters(new InputFilter[]{new ChineseLengthFilter(16)});
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear button is only made visible here, and only its own click hides it
                    // again, so deleting the text from the keyboard leaves it shown.
                    if (s != null && s.length() > 0 && clearButton.getVisibility() == View.GONE) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearButton.setVisibility(View.GONE);
                    editText.setText("");

                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != dialog) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                }
            });
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        String newName = editText.getText().toString();

                        if (TextUtils.isEmpty(newName)) {
                            ToastUtil.show(context, context.getResources().getString(ResIds.nameEmptyTip));

                        } else {
                            // The group state is checked again at confirm time, since it may have
                            // changed while the dialog was open.
                            if (DeviceListManager.getInstance().getCurrentGroup().size() > 0) {
                                if (DeviceListManager.getInstance().getCurrentGroup().get(0).getState() > 0) {
                                    //子设备序号
                                    Logger.log("subDeviceAct", "当前操作子设备的ID：" + DeviceListManager.getInstance().getCurrentDevice().getSubID());

                                    //在客户端缓存更改子设备的名称
                                    DeviceListManager.getInstance().getCurrentDevice().setName(newName);
                                    // The cache is updated and the label refreshed before the
                                    // command goes out, so the screen shows the new name whether
                                    // or not the device applies it.
                                    DeviceListManager.getInstance().onDeviceRenamed(DeviceListManager.getInstance().getCurrentDevice());
                                    showSubDeviceName(DeviceListManager.getInstance().getCurrentDevice());
                                    //发送命令修改设备名称
                                    byte[] nameBytes = newName.getBytes();
                                    int length = nameBytes.length;
                                    byte[] payload = new byte[length + 2];
                                    payload[0] = (byte) DeviceListManager.getInstance().getCurrentDevice().getSubID();
                                    payload[1] = (byte) length;
                                    for (int i = 0; i < length; i++) {
                                        payload[i + 2] = nameBytes[i];
                                    }
                                    DeviceListManager.getInstance().sendCommand(new CmdRequest(
                                            DeviceListManager.getInstance().getCurrentDevice(), 26, payload));

                                    // The dialog closes only after a rename is sent; the return
                                    // skips the offline toast below.
                                    if (null != dialog) {
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                            dialog = null;
                                        }
                                    }
                                    return;
                                }
                            }
                            // Reached when the group is empty or its first member's state is zero
                            // or less; the dialog stays open.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.show(context, context.getResources().getString(ResIds.deviceOfflineTip));
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception leaves the dialog open and only prints the stack trace.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
