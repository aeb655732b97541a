/*
 * Represents one page of a book as a Marker with an owning PageSize, a page number and a page
 * type. Its elements, event triggers and viewports are each loaded lazily from the book's SQLite
 * database, filtered by theme where a filter applies. Each loader returns at once when its list is
 * already set, and clearElements resets only the elements so that the next loadElements queries
 * again. showAllItems and resetViewGroups then toggle the visibility of the loaded elements'
 * views.
 */
package com.welbebex.android.qbook.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.activities.BookMainActivity;

import java.util.ArrayList;
import java.util.List;

public class Page extends Marker {
	private PageSize book;
	private int pageNumber = 0;
    
	/**
	 * Highest group order seen while loading with parallax enabled. It starts at 0, only grows,
	 * and is not reset by clearElements.
	 */
	private int maxGroupOrder = 0;
    
	private List<Element> elements = null;
	public List<Element> getElements() {
		return elements;
	}

	/**
	 * Null means not loaded yet; loadEventTriggers fills it once.
	 */
	private List<Animation2> eventTriggers = null;
	public List<Animation2> getAnimations() {
		return eventTriggers;
	}

	/**
	 * Null until loadViewPorts runs.
	 */
	public List<Anchor> viewPorts = null;
    
	public PageSize getPageSize() {
		return book;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * The field initializer for pageType runs before this body, so the passed value replaces the
	 * empty default. It must not be null, because isVideoPage calls equals on it.
	 */
	Page(int id, String name, PageSize book, int pageNumber, double x,
			double y, double width, double height, double rotation, String pageType) {
		super(id, name, x, y, width, height, rotation);
		this.book = book;
		this.pageNumber = pageNumber;
		this.pageType = pageType;
	}

	private String pageType = "";

    public boolean isVideoPage() {
		return pageType.equals("video_page");
	}

    /**
     * Builds Element objects for this page and theme from one query per call. For each row it
     * loads the element's assets, adds the element, and reports blocking elements to the activity.
     * The application-wide parallax flag chooses between two queries with different columns.
     */
    public void loadElements(SQLiteDatabase db, String theme, BookMainActivity bookMainActivity) {
		if (elements != null) {
			return;
		}
   		Boolean parallaxEnabledFlag = QBookApplication.getInstance().isParallaxEnabled();
    	Log.d("Page:","Load Elements for page number "+this.getPageNumber() + " Page ID : " + this.getId());
		Cursor c1 = null;
		// Without parallax only the three joined tables are read. The parallax query adds left
		// joins that default parallaxEnabled and parallaxIntensity to 0 and groupOrder to -1 for
		// elements without a comics effect or group.
		if(!parallaxEnabledFlag) {
			c1 = db.rawQuery(
	                "SELECT * FROM elements e, elements_filters ef, filters f WHERE page_id = ? AND f.name = ? AND e.id = ef.element_id AND f.id=ef.filter_id  ORDER BY z_order desc, loading_priority desc",
					new String[]{getId() + "", theme});		
		}	
    		else
		{
			c1 = db.rawQuery(
                    "SELECT e.*, ef.*, f.*, ifnull(ce.[parallaxEnabled], 0) as parallaxEnabled , ifnull(ce.[parallaxIntensity],0) as parallaxIntensity, ifnull(eg.[group_order],-1) as groupOrder FROM elements e, elements_filters ef, filters f left join comics_effects ce on e.id = ce.element_id left join element_group eg on e.[id] = eg.[element_id] and eg.[page_id] = e.page_id WHERE e.page_id = ? AND f.name = ? AND e.id = ef.element_id AND f.id=ef.filter_id ORDER BY z_order DESC, loading_priority DESC",
                    new String[]{getId() + "", theme});
		}		

           		
		List<Element> elements = new ArrayList<Element>();
		while (c1.moveToNext()) {
			
			// The first thirteen values are read by position, so this depends on the column order
			// of the elements table coming first in both queries. extraAttribute is read from
			// fixed position 18.
			int colIndex =0;
			
			int elementId = c1.getInt(colIndex++);
			String identifier = c1.getString(colIndex++);
			int type = c1.getInt(colIndex++);
			int pageId = c1.getInt(colIndex++);
			int zOrder = c1.getInt(colIndex++);
			double x = c1.getDouble(colIndex++);
			double y = c1.getDouble(colIndex++);
			double width = c1.getDouble(colIndex++);
			double height = c1.getDouble(colIndex++);
			double rotation = c1.getDouble(colIndex++);
			int loadingPriority = c1.getInt(colIndex++);
			double opacity = c1.getDouble(colIndex++);
			int initialVisibility = c1.getInt(colIndex++);
			String extraAttribute = c1.getString(18);

			boolean visible = false;
			if (initialVisibility != 0) {
				visible = true;
			}

			String additionalInfo = c1.getString(c1.getColumnIndex("additional_info"));
			
			// getColumnIndex returns -1 for an absent column, and then parentElementId keeps 0.
			colIndex = c1.getColumnIndex("parent_element_id");
			int parentElementId=0;
			if(colIndex > 0 )
				parentElementId = c1.getInt(colIndex);		
			
			// With parallax off every element keeps group order 0. Because resetViewGroups hides
			// anything above -1, it treats all of these elements as grouped.
			int groupOrder=0;
			int parallaxIntensity=0;
			boolean elementParallaxEnabled = false;
			
			// These columns exist only in the parallax query. An ungrouped element gets -1 there,
			// which never raises maxGroupOrder.
			if(parallaxEnabledFlag)  {
				colIndex = c1.getColumnIndex("parallaxEnabled");
			 	elementParallaxEnabled = (colIndex > 0) && c1.getInt(colIndex) == 1;
				colIndex = c1.getColumnIndex("parallaxIntensity");
				parallaxIntensity = (colIndex > 0) ? c1.getInt(colIndex) : 0;  
				colIndex = c1.getColumnIndex("groupOrder");
				if(colIndex > 0) {
					groupOrder = c1.getInt(colIndex);
					if(groupOrder > maxGroupOrder) {
						maxGroupOrder = groupOrder;
					}
				}
			}
			
			// An element is created only when the row's page_id equals this page's id.
			if(getId() == pageId) {
				
				if(elementId == 8934) { // für Debugging gezielt setzen, wenn zu bestimmten Element
					Log.i("KIWA_I", "debug here");
				}
				Element e1 = new Element(elementId,
						identifier, type, 
						this,
						zOrder, 
						this.name, x, y, width, height, 
						rotation, loadingPriority, 
						opacity, visible, additionalInfo,
						elementParallaxEnabled,  parallaxIntensity, groupOrder, parentElementId,
						extraAttribute);
				// An asset loading failure is only logged, and the element is still added to the
				// list.
				try {
					e1.loadAssets(db);
					Log.i("KIWA_I", "loadAssets finished: pageid:" + getId() + " elementid:" + e1.getId());
				} catch (Exception e) {
				    Log.i("KIWA_I", "Error loading element assets: " + e.getMessage());
				}
	    		elements.add(e1);
	    		

		    	// && binds tighter than ||. So type 201 always qualifies, while type 200 qualifies
		    	// only on a video page. A null activity skips the report.
		    	if((e1.getType() == 201)
		    			|| (e1.getType() == 200) && isVideoPage()) {
		    		if(bookMainActivity != null) {
		    			bookMainActivity.setCurrentBlocks(e1);
		    		}
		    	}

			}
		}
		c1.close();
		// Stores the new list, which also marks elements as loaded for the guard above.
		setElements(elements);
		
	}

    /**
     * Collects the trigger options of elements on this page that pass the theme filter. Each row
     * becomes an Animation2 with autostart and repeat flags, target identifiers and options.
     */
    public void loadEventTriggers(SQLiteDatabase db, String theme, BookMainActivity bookMainActivity) {
		if (this.eventTriggers != null) {
			return;
		}
		Cursor c1 = db
				.rawQuery(
                        "select event_trigger_options.autostart, event_trigger_options.repeat, event_trigger_options.target_identifiers, event_trigger_options.options from event_trigger_options, elements, pages, elements_filters, filters where elements.id = event_trigger_options.element_id  and elements.page_id = pages.id and pages.id = ? AND filters.name = ? AND elements.id = elements_filters.element_id AND filters.id=elements_filters.filter_id ",
						new String[] { this.getId() + "", theme });
		List<Animation2> eventTriggers = new ArrayList<Animation2>();
		while (c1.moveToNext()) {
			int colIndex = c1
					.getColumnIndex("autostart");
			// Only the value 1 gives true; 0 or any other value gives false.
			Boolean auto_start = c1.getInt(colIndex) == 1;
			colIndex = c1
					.getColumnIndex("repeat");
			Boolean repeat = c1.getInt(colIndex) == 1;
			colIndex = c1
					.getColumnIndex("target_identifiers");
			String target_identifiers = c1.getString(colIndex);
			colIndex = c1
					.getColumnIndex("options");
			String options = c1.getString(colIndex);
			// Rows without options are skipped, so the list can be shorter than the row count.
			if(options != null)
				eventTriggers.add(new Animation2(auto_start, repeat, target_identifiers, options));
		}
		c1.close();
		this.eventTriggers = eventTriggers;
	}


    /**
     * Reads this page's viewport rectangles by column name, without a theme filter. Each row
     * becomes an Anchor carrying this page's id and name together with the row's identifier and
     * rectangle.
     */
    public void loadViewPorts(SQLiteDatabase db, String theme, BookMainActivity bookMainActivity) {
        if (this.viewPorts != null) {
            return;
        }
        Cursor c1 = db
                .rawQuery(
                        "select id, page_id, identifier, x, y, width, height from viewports where page_id = ?",
                        new String[] { this.getId() + "" });
        List<Anchor> viewports = new ArrayList<Anchor>();
        while (c1.moveToNext()) {
            int colIndex = 0;

            colIndex = c1
                    .getColumnIndex("id");
            int id = c1.getInt(colIndex);
            colIndex = c1
                    .getColumnIndex("identifier");
            String identifier =c1.getString(colIndex);

            colIndex = c1
                    .getColumnIndex("x");
            double x = c1.getDouble(colIndex);

            colIndex = c1
                    .getColumnIndex("y");
            double y = c1.getDouble(colIndex);

            colIndex = c1
                    .getColumnIndex("width");
            double width= c1.getDouble(colIndex);

            colIndex = c1
                    .getColumnIndex("height");
            double height = c1.getDouble(colIndex);

            viewports.add(new Anchor(this.id, identifier, this.getName(), x, y, width, height));
        }
        c1.close();
        this.viewPorts= viewports;
    }

    /**
     * Hides the view of every loaded element whose group order is above -1. Elements with -1 or no
     * view are left as they are.
     */
    public void resetViewGroups() {
        Log.d("Debug", "resetViewGroups");
        if(elements != null)
        {
            for (Element e : elements) {
                if( (e.getGroupOrder() > -1) && (e.getView() != null) ){
                    e.getView().setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Stores the given list as is. The list must not be null, because the loop below iterates it.
     */
    public void setElements(List<Element> e) {
		this.elements = e;
		List<Element> renderableElements = new ArrayList<Element>();
		for (Element e1 : e) {
			if (e1.isRenderable()) {
				renderableElements.add(e1);
			}
		}
	}
  
    /**
     * Makes the view of every loaded element visible, which undoes resetViewGroups.
     */
    public void showAllItems() {
        Log.d("Debug", "showAllItems");
        if(elements != null)
        {
	        for (Element e : elements) {
	            if (e.getView() != null){
	                    e.getView().setVisibility(View.VISIBLE);
	            }
	        }
        }
    }
    /**
     * Only the elements are cleared; event triggers and viewports stay cached.
     */
    public void clearElements() {
		elements = null;
	}

}
