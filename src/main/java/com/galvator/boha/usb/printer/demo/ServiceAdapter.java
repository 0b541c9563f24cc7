/*
 * Lists discovered network services in a RecyclerView and keeps a single selection among them,
 * identified by service name. Binding fills three text lines per service and wires the row's
 * checkbox to onChangeSelection, which toggles the selected name and tells the optional
 * SelectorListener. Every view holder ever created is kept in viewHolders, so updateSelection can
 * set each row's checkbox whenever the selection moves. The services list is replaced or edited
 * through clear, add, setAll and remove, each of which notifies the view.
 */
package com.galvator.boha.usb.printer.demo;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.recyclerview.widget.RecyclerView;

import com.galvator.boha.usbprinterlib.wireless.managers.NetServiceDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ViewHolder> {
    private final List<NetServiceDescriptor> services = new ArrayList<>();
    /**
     * Grows with each holder the RecyclerView creates and is never trimmed, so updateSelection
     * also reaches holders not currently bound.
     */
    private final List<ViewHolder> viewHolders = new ArrayList<>();
    /**
     * Null means nothing is selected; names are compared by content, not identity.
     */
    private String selectedServiceName;
    private SelectorListener selectorListener;

    public ServiceAdapter(Context context) {
        TypedValue mTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(transact.boha.usb.printer.demo.R.layout.svc_info_item, viewGroup, false);
        ViewHolder vh = new ViewHolder(itemView);
        viewHolders.add(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NetServiceDescriptor serviceDescriptor = getItem(position);
        holder.setText1(serviceDescriptor.getServiceName());
        final String serviceName = serviceDescriptor.getServiceName();
        // Stored on the holder so updateSelection can recheck this row later without its position.
        holder.serviceName = serviceName;

        StringBuilder sb = new StringBuilder();
        boolean haveAddr = false;
        // The id in two-digit hex: id 10 gives "[0a] ", and with no address the line reads "[0a]
        // no addr; Resolved: ...".
        sb.append(String.format("[%02x] ", serviceDescriptor.id));
        if(null != serviceDescriptor.getInetAddress()) {
            haveAddr = true;
            sb.append("ip: " + serviceDescriptor.getInetAddress().toString() + " : " + serviceDescriptor.getPort());
            sb.append("\n");
        }
        if(!haveAddr) {
            sb.append("no addr; ");
        }

        sb.append("Resolved: ");
        sb.append(serviceDescriptor.isResolved());
        sb.append("; Location: ");
        sb.append(serviceDescriptor.getLocationInfo());
        holder.setText2(sb.toString());
        // The same id in decimal and hex, e.g. "Interfaces: [#10:0x0a]".
        holder.setText3("Interfaces: " + "[#" + serviceDescriptor.id + ":" + String.format("0x%02x", serviceDescriptor.id) + "]");
        boolean isChecked = isChecked(serviceName);
        holder.checkBox.setChecked(isChecked);
        // Set again on every bind because holders are reused; the listener captures this bind's
        // service name, not the one the holder first showed.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChangeSelection(serviceName, holder.checkBox);
            }
        });
    }

    public void setSelectedServiceName(String selectedServiceName) {
        this.selectedServiceName = selectedServiceName;
    }

    public void setSelectorListener(SelectorListener selectorListener) {
        this.selectorListener = selectorListener;
    }

    private boolean isChecked(String serviceName) {
        return null != selectedServiceName && selectedServiceName.contentEquals(serviceName);
    }
    /**
     * Clicking with nothing selected selects the name, clicking the selected name clears the
     * selection, and clicking another name moves it there.
     */
    private void onChangeSelection(String serviceName, CheckBox checkBox) {
        log("Check: " + (checkBox.isChecked() ? "[+]":"[-]") + " " + serviceName);

        String oldSelection = selectedServiceName;
        if(null == serviceName) {
            log("Warning: onChangeSelection: service name is null");
            return;
        }

        if(null == selectedServiceName) {
            selectedServiceName = serviceName;
        }
        else if(selectedServiceName.contentEquals(serviceName)) {
            selectedServiceName = null;
        }
        else {
            selectedServiceName = serviceName;
        }

        // Compares the clicked name with the old selection; when the selected name is clicked
        // again this is false, so other rows are not refreshed and only the clicked box, already
        // unchecked by the click, changes.
        boolean didChange =
                (null == oldSelection)
                    ? (null != serviceName)
                    : !oldSelection.contentEquals(serviceName);

        if(didChange) {
            log("Selection did change" + oldSelection + "-->" + selectedServiceName);
            updateSelection();
        }
        // Called after every non-null click, even when the selection is unchanged, and gets null
        // when the selection was cleared.
        if(null != selectorListener) {
            selectorListener.onSelectionChanged(selectedServiceName);
        }
    }

    /**
     * Sets each created holder's checkbox from its stored name, so at most one box stays checked.
     */
    private void updateSelection() {
        if(null == selectedServiceName) {
            for (ViewHolder vh : viewHolders) {
                vh.checkBox.setChecked(false);
            }
        }
        else {
            for(ViewHolder vh : viewHolders) {
                boolean checked = isChecked(vh.serviceName);
                vh.checkBox.setChecked(checked);
            }
        }
    }

    @Override
    public int getItemCount() {
        return services.size();
    }
    @Override
    public long getItemId(int position) {
        return services.get(position).hashCode();
    }

    public NetServiceDescriptor getItem(int position) {
        return services.get(position);
    }

    public void clear() {
        services.clear();
        notifyDataSetChanged();
    }

    public void add(NetServiceDescriptor serviceDescriptor) {
        services.add(serviceDescriptor);
        notifyDataSetChanged();
    }
    /**
     * A null collection leaves the list empty.
     */
    public void setAll(Collection<NetServiceDescriptor> allServices) {
        services.clear();
        if(null != allServices) {
            services.addAll(allServices);
        }
        notifyDataSetChanged();
    }

    public void remove(NetServiceDescriptor serviceDescriptor) {
        boolean updateList = false;
        // List.remove drops one equal entry per call, so the loop removes every duplicate, and the
        // view is notified only if one was found.
        while(services.remove(serviceDescriptor)) {
            updateList = true;
        }
        if(updateList) {
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView text1;
        private TextView text2;
        private TextView text3;
        private CheckBox checkBox;
        private RadioButton rbSelected;
        private String serviceName;

        public void setText1(String s) {
            // The three text views are looked up by id and may be absent from the layout, so each
            // setter ignores a null view.
            if (null != text1) {
                text1.setText(s);
            }
        }
        public void setText2(String s) {
            if (null != text2) {
                text2.setText(s);
            }
        }
        public void setText3(String s) {
            if (null != text3) {
                text3.setText(s);
            }
        }

        public ViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(transact.boha.usb.printer.demo.R.id.text1);
            text2 = itemView.findViewById(transact.boha.usb.printer.demo.R.id.text2);
            text3 = itemView.findViewById(transact.boha.usb.printer.demo.R.id.text3);
            checkBox = itemView.findViewById(transact.boha.usb.printer.demo.R.id.sel_checkbox);
        }
    }

    public interface SelectorListener{
        void onSelectionChanged(String selectedServiceName);
    }
    /**
     * Has an empty body, so the log calls in this class produce no output.
     */
    private static void log(String text) {
    }
}
