/*
 * Shows a grid of six family roles, each pairing an avatar, a name string and a BuddyRole index,
 * and marks the tapped one as selected. onCreate builds the role list before creating the adapter,
 * because the adapter is constructed from that list. The click listener then tells the adapter
 * which position is selected and asks the grid to redraw.
 */
package com.tornenex.tracker;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.model.GalleryAdapter;
import com.tornenex.tracker.model.RoleResName;
import com.tornenex.tracker.service.TorneNexApplication;

import java.util.ArrayList;
import java.util.List;

public class FamilySelectorActivity extends AtttacBaseActivity{
	GridView familyGridView;
	private GalleryAdapter galleryAdapter;
	private List<RoleResName> roleList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_selector);
		TorneNexApplication.addActivity(this);
		familyGridView = (GridView)findViewById(R.id.family_gridview);
		initRoleList();
		galleryAdapter = new GalleryAdapter(FamilySelectorActivity.this, roleList);
		familyGridView.setAdapter(galleryAdapter);
		// A transparent selector hides the grid's default press highlight, so the adapter's own
		// selected state is the only visible marking.
		familyGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		familyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only positions 0 to 5 change the selection, matching the six entries built in
				// initRoleList. The adapter is refreshed after each check of the loop.
				for (int i = 0; i < 6; i++) {
					if (position == i) {
						galleryAdapter.setIsSeleted(position);
					}
					galleryAdapter.notifyDataSetChanged();
				}
				
			}
			
		});
	}

	/**
	 * The order of the adds fixes the grid positions: position 0 is father and position 5 is
	 * grandma. That position is what the click handler passes to setIsSeleted.
	 */
	private void initRoleList() {
		roleList = new ArrayList<RoleResName>();
		roleList.add(
			new RoleResName(R.drawable.contact_avatar1, 
			R.string.role_name_father_string, 
			BuddyRole.FATHER.getRoleIndex()));
		roleList.add(
			new RoleResName(R.drawable.contact_avatar2,
			R.string.role_name_mother_string, 
			BuddyRole.MOTHER.getRoleIndex()));
		roleList.add(
			new RoleResName(R.drawable.contact_avatar3, 
			R.string.role_name_grandfather_string, 
			BuddyRole.GRANDFATHER.getRoleIndex()));
		roleList.add(
			new RoleResName(R.drawable.contact_avatar4, 
			R.string.role_name_grandmother_string, 
			BuddyRole.GRANDMOTHER.getRoleIndex()));
		roleList.add(
			new RoleResName(R.drawable.contact_avatar5, 
			R.string.role_name_grandpapa_string, 
			BuddyRole.GRANDPAPA.getRoleIndex()));
		roleList.add(
			new RoleResName(R.drawable.contact_avatar6, 
			R.string.role_name_grandma_string,
			BuddyRole.GRANDMA.getRoleIndex()));
	}
}
