package com.miberen.mapapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.routedb.LayerManager.EventType;
import kotlin.jvm.functions.Function1;

/**
 * A tab of the layer chooser ({@link TabbedLayerFragment}): an expandable list of layers in
 * groups, built anew ({@link #reloadItems()}) each time the tab is shown. The groups the user
 * collapsed and the list position are kept in the preferences under the two keys given.
 * Subclasses build the adapter ({@link #createListAdapter}), mark the rows of the map's layers
 * ({@link #refreshCheckedItems()}) and handle the clicks on rows.
 */
public abstract class BaseTabFragment extends Fragment implements ExpandableListView.OnChildClickListener {

    private final String prefKeyGroups;
    private final String prefKeyPos;
    private ExpandableListView expandableListView;
    private TextView statusTextView;
    private ExpandableListAdapter listAdapter;
    private final ExpansionPosition expansionPosition = new ExpansionPosition();

    protected BaseTabFragment(String prefKeyGroups, String prefKeyPos) {
        this.prefKeyGroups = prefKeyGroups;
        this.prefKeyPos = prefKeyPos;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(AppResourceIds.layerListLayout, container, false);
        expandableListView = root.findViewById(android.R.id.list);
        expandableListView.setChoiceMode(getChoiceMode());
        expandableListView.setEmptyView(root.findViewById(android.R.id.empty));
        expandableListView.setOnChildClickListener(this);
        statusTextView = root.findViewById(R.id.listHeader);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadItems();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listAdapter == null) return;
        StringBuilder collapsed = new StringBuilder();
        for (int g = 0; g < listAdapter.getGroupCount(); g++) {
            if (!expandableListView.isGroupExpanded(g)) collapsed.append(g).append(',');
        }
        prefs().edit().putString(prefKeyGroups, collapsed.toString())
                .putInt(prefKeyPos, expandableListView.getFirstVisiblePosition()).apply();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(requireContext());
    }

    /** The list's choice mode: one checked row unless a tab checks several. */
    protected int getChoiceMode() {
        return ExpandableListView.CHOICE_MODE_SINGLE;
    }

    /** Builds the list anew, expands the groups the user left open and marks the map's layers. */
    public void reloadItems() {
        Context ctx = getContext();
        if (ctx == null || expandableListView == null) return;
        listAdapter = createListAdapter(ctx, getLayoutInflater());
        expandableListView.setAdapter(listAdapter);
        if (listAdapter == null) return;
        List<String> collapsed = Arrays.asList(prefs().getString(prefKeyGroups, "").split(","));
        for (int g = 0; g < listAdapter.getGroupCount(); g++) {
            if (!collapsed.contains(String.valueOf(g))) expandableListView.expandGroup(g);
        }
        expandableListView.setSelection(prefs().getInt(prefKeyPos, 0));
        refreshCheckedItems();
    }

    /** Asked by the chooser when the list may have changed. */
    public void onRefreshRequested() {
        reloadItems();
    }

    /** Checks the rows of the layers the map shows. */
    public void refreshCheckedItems() {
    }

    /** The adapter of the list; null when there is nothing to show. */
    @Nullable
    protected abstract ExpandableListAdapter createListAdapter(@NonNull Context ctx, @NonNull LayoutInflater inflater);

    /** Tells the chooser that the map's layers changed. */
    public void onLayerChanged() {
        if (getParentFragment() instanceof TabbedLayerFragment) {
            ((TabbedLayerFragment) getParentFragment()).onLayerSelectionChanged();
        }
    }

    public ExpandableListView getExpandableListView() {
        return expandableListView;
    }

    public TextView getStatusTextView() {
        return statusTextView;
    }

    @Nullable
    public ExpandableListAdapter getListAdapter() {
        return listAdapter;
    }

    public ExpansionPosition getExpansionPosition() {
        return expansionPosition;
    }

    /** The map screen the chooser is shown over, if it is one. */
    @Nullable
    public MapOverlayHost getMapOverlayHost() {
        return getActivity() instanceof MapOverlayHost ? (MapOverlayHost) getActivity() : null;
    }

    /** The map view of the screen the tab works on: its default one. */
    public int getMapViewIndex() {
        return -1;
    }

    /**
     * The flat list position of the layer with the row id {@code id} in an expanded group, -1 when it is
     * in none; {@code reuse} gets the group and the position.
     */
    public int findItemPosition(@Nullable Long id, ExpansionPosition reuse) {
        if (id == null || listAdapter == null) return -1;
        for (int g = 0; g < listAdapter.getGroupCount(); g++) {
            if (!expandableListView.isGroupExpanded(g)) continue;
            for (int c = 0; c < listAdapter.getChildrenCount(g); c++) {
                Object child = listAdapter.getChild(g, c);
                if (child instanceof EventType && ((EventType) child).getId() == id) {
                    reuse.group = g;
                    reuse.flat = expandableListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    return reuse.flat;
                }
            }
        }
        return -1;
    }

    /** The groups of the built-in and the user's layers, by {@code buildLayerSets}. */
    public GroupsAndChildren createGroupsAndChildren(String label, List<? extends EventType> builtIn, @Nullable List<? extends EventType> user) {
        return buildLayerSets(label, new ArrayList<>(builtIn), user == null || user.isEmpty() ? null : new ArrayList<>(user));
    }

    /** One group of the built-in layers titled {@code builtInLayersLabel}, then one of the user's layers. */
    public GroupsAndChildren buildLayerSets(String builtInLayersLabel, ArrayList<EventType> layerInfosBuiltin, @Nullable ArrayList<EventType> layerInfosUser) {
        ArrayList<EventType> groups = new ArrayList<>();
        ArrayList<EventType> children = new ArrayList<>();
        addGroup(builtInLayersLabel, groups, children, layerInfosBuiltin);
        addGroup(ResourceIds.resIdUserLayers, groups, children, layerInfosUser);
        return new GroupsAndChildren(groups, children);
    }

    protected void addGroup(GroupHeader.LayerType type, ArrayList<EventType> groups, ArrayList<EventType> children, @Nullable List<? extends EventType> layers) {
        addGroup(type.getTitleRes(), groups, children, layers);
    }

    protected void addGroup(int titleRes, ArrayList<EventType> groups, ArrayList<EventType> children, @Nullable List<? extends EventType> layers) {
        addGroup(getString(titleRes), groups, children, layers);
    }

    /** Adds a group of {@code layers} titled {@code title}; none for no layers. */
    protected void addGroup(String title, ArrayList<EventType> groups, ArrayList<EventType> children, @Nullable List<? extends EventType> layers) {
        if (layers == null || layers.isEmpty()) return;
        groups.add(new GroupHeader(title, layers.size()));
        children.addAll(layers);
    }

    /** The layers of {@code layers} that match {@code predicate}; with {@code remove} they leave it. */
    protected ArrayList<EventType> extractLayers(ArrayList<EventType> layers, boolean remove, Function1<? super EventType, Boolean> predicate) {
        ArrayList<EventType> result = new ArrayList<>();
        for (EventType e : layers) {
            if (predicate.invoke(e)) result.add(e);
        }
        if (remove) layers.removeAll(result);
        return result;
    }

    /** Where {@code findItemPosition} found a row: its group and flat list position. */
    public static class ExpansionPosition {
        public int group = -1;
        public int flat = -1;
    }

    /** The titles of the groups and the layers of each. */
    public static class GroupsAndChildren {
        public final List<String> groups = new ArrayList<>();
        public final List<List<EventType>> children = new ArrayList<>();

        /** Groups as addGroup collects them: a GroupHeader per group, the layers of all groups in order. */
        public GroupsAndChildren(ArrayList<EventType> headers, ArrayList<EventType> layers) {
            int from = 0;
            for (EventType h : headers) {
                int size = ((GroupHeader) h).getSize();
                groups.add(h.getLabel());
                children.add(new ArrayList<>(layers.subList(from, from + size)));
                from += size;
            }
        }
    }
}
