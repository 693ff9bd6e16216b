/*
 * Final page of the repeater flow: shows how many new devices the repeater reported and ends the
 * flow. The count is device_channel of the first repeater in statusInfo minus
 * statusInfo.oldDeviceChannel. Both the submit button and exitFlow post EventMessage 308 and
 * finish the host activity.
 */
package com.cydedex.ui.devadd.repeater;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.ui.devadd.AddDevBaseFragment;

public class RepeaterResultFragment extends AddDevBaseFragment implements View.OnClickListener
{
    public static RepeaterResultFragment newInstance(StatusInfo info)
    {
        RepeaterResultFragment f = new RepeaterResultFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        f.setArguments(bundle);
        return f;
    }

    private TextView    tipsText;
    private View        submitButton;

    /**
     * Create the content view of this page.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return View.inflate(activity, R.layout.fragment_repeater_ipc_result, null);
    }

    @Override
    protected void initViews()
    {
        tipsText = (TextView) findView(R.id.tv_tips);
        submitButton = findView(R.id.btn_submit);

        // RepeaterSearchFragment stores the refreshed repeater at index 0, so e.g. device_channel
        // 5 with oldDeviceChannel 3 shows 2.
        tipsText.setText(getString(R.string.txt_tips_succeed_to_find, statusInfo.repeaterList.get(0).device_channel - statusInfo.oldDeviceChannel));
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle saveInstanceState)
    {
    }


    @Override
    public void onClick(View v)
    {
        // The button and exitFlow share one exit path.
        exitFlow();
    }

    @Override
    protected void exitFlow()
    {
        // Posted before finish so subscribers are told the flow ended before the activity closes.
        PermissionEventBus.post(new EventMessage(308));
        getActivity().finish();

    }
}
