/*
 * Keeps an ordered, duplicate-free list of permission entries and feeds it to a list view.
 * Permission strings come in through the add methods, which wrap each one in a PermissionItem and
 * skip any value already present. Removing and clearing refresh the view the same way. When a row
 * is drawn, getView asks the item to look up its display strings against the context, then binds
 * both strings to a recycled row holder.
 */
package com.valnera.permission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnera.app.ty.cardspremote.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 权限列表适配器
 */

public class PermissionAdapter extends BaseAdapter {

    /**
     * Insertion order is display order, and values stay unique as long as entries arrive through
     * addItem.
     */
    private List<PermissionItem> mLst;

    public PermissionAdapter() {
        mLst = new ArrayList<>();
    }

    /**
     * Compares by getValue, so adding a permission string that is already listed returns early
     * without a redraw.
     */
    public void addItem(PermissionItem item) {
        for (PermissionItem i : mLst)
            if (item.getValue().equals(i.getValue()))
                return;
        mLst.add(item);
        notifyDataSetChanged();
    }

    public void addPermissions(String[] permissions) {
        // Null or empty input does nothing; duplicates inside the array also collapse, because
        // each one goes through addItem.
        if (permissions == null || permissions.length == 0) return;
        for (String permission : permissions)
            addItem(new PermissionItem(permission));
    }

    public void addPermission(String permission) {
        addItem(new PermissionItem(permission));
    }

    public void removePermission(String permission) {
        // Stops after the first match, and addItem keeps that match the only one; when nothing
        // matches, no redraw happens.
        Iterator<PermissionItem> i = mLst.iterator();
        while (i.hasNext())
            if (permission.equals(i.next().getValue())) {
                i.remove();
                notifyDataSetChanged();
                return;
            }
    }

    /**
     * Returns true as soon as any one of the given permissions is listed, not only when all of
     * them are.
     */
    public boolean containPermissions(String[] permissions) {
        for (String permission : permissions)
            for (PermissionItem i : mLst)
                if (i.getValue().equals(permission))
                    return true;
        return false;
    }

    public void clear() {
        mLst.clear();
        notifyDataSetChanged();
    }

    public String[] getPermissions() {
        String[] permissions = new String[getCount()];
        for (int i = 0; i < getCount(); i++)
            permissions[i] = mLst.get(i).getValue();
        return permissions;
    }

    /**
     * Hands out the backing list itself, so changes made through it skip both notifyDataSetChanged
     * and the duplicate check.
     */
    public List<PermissionItem> getList() {
        return mLst;
    }

    @Override
    public int getCount() {
        return mLst.size();
    }

    @Override
    public Object getItem(int position) {
        return mLst.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PermissionView view;
        // A new row is inflated only when there is none to recycle; its holder is stored in the
        // view tag so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_item, null);
            view = new PermissionView(convertView);
            convertView.setTag(view);
        } else {
            view = (PermissionView) convertView.getTag();
        }
        PermissionItem item = mLst.get(position);
        if (item != null) {
            // Resolves the item's string ids from the context's resources on every bind, before
            // both texts are set.
            item.setPermissionId(parent.getContext());
            view.tv_permission.setText(item.getPermissionId());
            view.tv_function.setText(item.getFunctionId());
        }
        return convertView;
    }

    class PermissionView {
        public TextView tv_permission;
        public TextView tv_function;

        public PermissionView(View view) {
            tv_permission = view.findViewById(R.id.tv_permission);
            tv_function = view.findViewById(R.id.tv_function);
        }
    }
}
