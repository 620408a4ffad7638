/*
 * Draws a horizontal timeline bar for a list of DownLoadModel files, with ruler ticks, text labels
 * cut from the file names, a shaded band from the cursor to the right end and a marker bitmap on
 * the cursor. In normal mode the whole list is spread across the width and labels come from
 * markers that buildMarkers computes once per setInfoList; in paged mode each 60 px step is one
 * file, starting at firstIndex. Drags and setScaleChange move scrollOffset, and setScaleChange
 * also maps it to curPosition. setCurPositon and setNormalDraw go the other way, from curPosition
 * back to scrollOffset. setInfoList must run before the first draw, because infoList starts null.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dorlavia.dvr.qx704.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PlayProgress extends View{
	protected int viewWidth;
	protected int viewHeight;
	protected int tickHeight;
	protected int stepWidth;  //distance between two lines
	/**
	 * Cursor x inside the ruler, kept between 0 and viewWidth; leftPadding is added only when
	 * drawing. getCurScale returns it.
	 */
	protected int scrollOffset;
	private boolean initialized=false;
	private int lastTouchX;
	/**
	 * Index of the last file (list size minus one, at least 0 after setInfoList), not the number
	 * of files.
	 */
	private int totalCount;
	private ArrayList<DownLoadModel> infoList=null;
    private int curPosition=0; //the position of file list
	private boolean normalDraw=true; //normalDraw or parking
	private int firstIndex=0;//file list first index
    private int visibleCount=0;//number of visible
    /**
     * Key is characters 4-5 and 6-7 of a file name joined by '-', and the value is the label's x.
     * The TreeMap iterates keys in text order, and a repeated key keeps only its last x.
     */
    private TreeMap<String, Integer> markers = new TreeMap<String, Integer>();//first log of each file date
	private int leftPadding=0;//left padding
    private Bitmap markBitmap=null;    
    private int minSpacing=120;//label time between
    private float lastLabelX=0;//last time label pos x
    /**
     * Set when a label was pinned to the right end. Like lastLabelX, it is kept between draws and
     * is not reset.
     */
    private boolean labelAtEnd=false;
    private Paint paint =new Paint();
	public PlayProgress(Context context) {
		super(context);
	}

	public PlayProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Only this constructor seeds viewWidth, and it uses the full display width; the other two
		// leave it 0 until initLayout subtracts the padding.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		viewWidth= display.getWidth();
	}

	public PlayProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Runs on the first draw, when getHeight is known. Example: height 80 gives tickHeight 18; a
	 * 32x64 icon scaled to 72 px high is 36 wide, so leftPadding is 18 and a display width of 800
	 * gives viewWidth 764 and visibleCount 19. Later size changes are not picked up.
	 */
	private void initLayout(){
		stepWidth = 40;
        viewHeight = this.getHeight();
        tickHeight= viewHeight/4-2;
        markBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_mark);
        // Half the icon's width when it is scaled to the full view height (tickHeight*4). This
        // keeps the cursor icon inside the view at both ends.
        leftPadding= markBitmap.getWidth()*tickHeight*4/markBitmap.getHeight()/2;
        viewWidth=viewWidth-leftPadding*2;
        // The cursor starts at the right end of the ruler.
        scrollOffset=viewWidth;
        visibleCount=viewWidth/stepWidth;
        }
	
	@Override
	protected void onDraw(Canvas canvas) {
        if (!this.initialized) {
                this.initLayout();
                initialized = true;
        }
        
        // The paint is reset on every draw because drawCursor leaves it in a translucent pink.
        paint.setColor(0xff888888);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);

        drawRuler(canvas,paint);
        drawCursor(canvas,paint);
        super.onDraw(canvas);
	}
	
    protected void drawRuler(Canvas canvas,Paint paint){
        // Draws numberOfSteps+1 ticks. Every fifth tick runs from tickHeight to 3*tickHeight; the
        // others start at 2*tickHeight.
        int numberOfSteps = viewWidth / stepWidth;
        paint.setTextSize((float) tickHeight);
        paint.setColor(0xff000000);
        for (int i = 0; i <= numberOfSteps; i++) {//draw line
            if (i % 5 == 0) canvas.drawLine(
                            leftPadding+(i * stepWidth),
                            (float) tickHeight,
                            leftPadding+(i * stepWidth),
                            (float) tickHeight * 3, paint);
            else canvas.drawLine(
            			leftPadding+(i * stepWidth),
            			(float) tickHeight *2,
            			leftPadding+(i * stepWidth),
            			(float) tickHeight * 3, paint);
        }

        //draw time labels along the ruler
        if(infoList.size()>0){
        	// Normal mode draws each marker at its stored x while it is left of
        	// viewWidth-minSpacing. With viewWidth 764, labels below 644 keep their place.
        	if(normalDraw){
        		if(markers.size()>0){
        			Set set = markers.entrySet();
        			Iterator iterator = set.iterator();      

        			while(iterator.hasNext()) {      
        				Map.Entry mapentry = (Map.Entry)iterator.next();   
        				Object key= mapentry.getKey();
        				float x=(Integer)mapentry.getValue();
        				if(x<viewWidth-minSpacing){
        					String cmpMarker=String.valueOf(key);
        					canvas.drawText(cmpMarker, leftPadding+x, viewHeight-5, paint);
        					lastLabelX=x+minSpacing;
        					labelAtEnd=false;
        				}else if(viewWidth-lastLabelX>=minSpacing && labelAtEnd==false){//need limit visible for time label
        					x=viewWidth-minSpacing;
        					String cmpMarker=String.valueOf(key);
        					canvas.drawText(cmpMarker, x, viewHeight-5, paint);
        					lastLabelX=x+minSpacing;
        					labelAtEnd=true;
        				}
        			}
        		}
        	}else if(infoList.size()>=viewWidth/stepWidth){
        		for(int i=0;i<viewWidth/stepWidth;i++){
        			if (i % 3 == 0) {
        				String time=formatTimeLabel(firstIndex+i);
        				if(time!=null)
        					canvas.drawText(time, leftPadding+i*stepWidth, viewHeight, paint);
        			}
        		}
        	}
            else if(infoList.size()>=viewWidth/stepWidth/2){
        		for(int i=0;i<infoList.size();i++){
        			if (i % 2 == 0) {
        				String time=formatTimeLabel(firstIndex+i);
        				if(time!=null)
        					canvas.drawText(time, leftPadding+(i * viewWidth/infoList.size()), viewHeight, paint);
        			}
        		}
        	}else{
        		for(int i=0;i<infoList.size();i++){
        			String time=formatTimeLabel(firstIndex+i);
            		if(time!=null)
            			canvas.drawText(time, leftPadding+(i * viewWidth/infoList.size()), viewHeight, paint);
        		}
        	}        	
        }

    }
	
    protected void drawCursor(Canvas canvas,Paint paint) {
        // Alpha 128 makes the band half transparent. setAlpha(255) below restores full opacity for
        // the bitmap.
        paint.setARGB(128, 252, 68, 102);
        Rect r = new Rect(leftPadding+scrollOffset,0,leftPadding+viewWidth,viewHeight);
        canvas.drawRect(r,paint);    
        paint.setAlpha(255);
		// The icon is 2*leftPadding wide. In the middle case it spans scrollOffset to
		// scrollOffset+2*leftPadding, so its centre matches the ruler x leftPadding+scrollOffset.
		// Near either end it is held flush with that edge instead.
		if(leftPadding>scrollOffset){
			canvas.drawBitmap(markBitmap, new Rect(0, 0, markBitmap.getWidth(), markBitmap.getHeight()), new Rect(0, 0, leftPadding*2, viewHeight), paint);
		}else if((viewWidth-scrollOffset)<leftPadding){
			canvas.drawBitmap(markBitmap, new Rect(0, 0, markBitmap.getWidth(), markBitmap.getHeight()), new Rect(viewWidth, 0, leftPadding*2+viewWidth, viewHeight), paint);	
		}else{
			canvas.drawBitmap(markBitmap, new Rect(0, 0, markBitmap.getWidth(), markBitmap.getHeight()), new Rect(scrollOffset, 0, scrollOffset+leftPadding*2, viewHeight), paint);		
		}
    }
    
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		int x=(int) event.getX();
		// ACTION_DOWN has no break, so it falls into MOVE with a zero delta after storing the
		// start x. Each move shifts scrollOffset by the finger delta: 300 to 250 subtracts 50. The
		// result is clamped to 0..viewWidth. curPosition is not changed here.
		switch (event.getAction()) {
		 case MotionEvent.ACTION_DOWN:
			 lastTouchX=x;
		 case MotionEvent.ACTION_MOVE:
			 if(lastTouchX>x){
				 scrollOffset=scrollOffset-(lastTouchX-x);
				 if(scrollOffset<0)
					 scrollOffset=0;
			 }
			 else{
				 scrollOffset=scrollOffset+(x-lastTouchX);
				 if(scrollOffset>viewWidth)
					 scrollOffset=viewWidth;
			 }			 
			 lastTouchX=x;
			 this.invalidate();
			 break;
		 case MotionEvent.ACTION_UP:
			 if(lastTouchX>x){
				 scrollOffset=scrollOffset-(lastTouchX-x);
				 if(scrollOffset<0)
					 scrollOffset=0;
			 }
			 else{
				 scrollOffset=scrollOffset+(x-lastTouchX);
				 if(scrollOffset>viewWidth)
					 scrollOffset=viewWidth;
			 }		   
			 this.invalidate();
			 break;
		}
    	// Returning true keeps the move and up events coming to this view.
    	return true;    	
    }

    /**
     * zoom is a pixel delta added to the cursor. In normal mode the new offset becomes
     * curPosition. With a full page it is proportional: totalCount 99, offset 382 and width 764
     * give 49. Otherwise the width is divided by the list size: 10 files give 76 px each, so 382
     * maps to 5.
     */
    public void setScaleChange( int zoom){
    	scrollOffset=scrollOffset+zoom;   	
    	if(normalDraw){
    		if(scrollOffset<0)
    			scrollOffset=0;
    		else if(viewWidth<scrollOffset)
    			scrollOffset=viewWidth;
    		// This guard avoids dividing by zero before initLayout has set viewWidth.
    		if(viewWidth>0){
    			if(infoList.size()>=visibleCount){
    				curPosition=totalCount*scrollOffset/viewWidth;
    			}else{
    				int scale=viewWidth/Math.max(infoList.size(),1);
    				curPosition=scrollOffset/scale;
    				if(curPosition>totalCount)
    					curPosition=totalCount;
    			}
    		}	
    	}else{
    		// Paged mode, moving past the left end: if a whole page lies before firstIndex, show
    		// that page with the cursor at its right end. Otherwise step back one file, not below
    		// 0.
    		if(scrollOffset<0){
    			if(firstIndex>=visibleCount){
    				scrollOffset=visibleCount*stepWidth;
    				firstIndex=firstIndex-visibleCount;
    				curPosition=firstIndex+scrollOffset/stepWidth;
    			}else{
    				curPosition--;
    				if(curPosition<0)
    					curPosition=0;
    				scrollOffset=curPosition*stepWidth;
    				if(scrollOffset<0){
    					scrollOffset=0;
    				}
    				firstIndex=0;
    			}
    		}
    		else if(viewWidth<scrollOffset){
    			if(totalCount-curPosition>=visibleCount){
    				scrollOffset=0;
    				firstIndex=firstIndex+visibleCount;
    				curPosition=firstIndex;
    			}
    			else{
    				firstIndex=totalCount-visibleCount;
    				if(firstIndex<0)
    					firstIndex=0;
    				curPosition++;
    				if(totalCount<=curPosition)
    					curPosition=totalCount;
    				if(scrollOffset>viewWidth)
        				scrollOffset=viewWidth;
    			}
    		}
    		else{
    			// Inside the page the offset is counted in steps from firstIndex. A short list
    			// uses the evenly spread spacing instead.
    			if(infoList.size()>=visibleCount){    				
        			curPosition=firstIndex+scrollOffset/stepWidth;
        		}else{   		
        			int scale=viewWidth/Math.max(infoList.size(),1);
        			curPosition=firstIndex+scrollOffset/scale;    		
        		}
    			if(curPosition>=infoList.size())
    				curPosition=totalCount;
    		}
    	}
    	
    	// postInvalidate lets this be called from outside the UI thread.
    	this.postInvalidate();
    }
    
    public int getCurScale(){
    	return scrollOffset;
    }
    
    public void addMarker(String text,Integer time) {
    	// Reusing the same text replaces that marker's x.
    	markers.put(text, time);
    }
    
    public void clearMarkers() {
    	markers.clear();
    }

    public void setTotalCount(int value) {
    	totalCount=value;
    }
    
    public void setNormalDraw(boolean value){
    	normalDraw=value;
    	// Switching to normal mode keeps stepWidth at 40 and places the cursor in proportion to
    	// curPosition.
    	if(normalDraw){
    		stepWidth=40;
		    if(totalCount>0){
		    	scrollOffset=curPosition*viewWidth/totalCount;    	
		    }
    	}
    	else{
    		// Switching to paged mode keeps the cursor's pixel column where possible. Example:
    		// offset 300 is 5 steps of 60, so curPosition 12 gives firstIndex 7. With curPosition
    		// 3 the page starts at 0 and the cursor moves to 180.
    		stepWidth=60;
    		visibleCount=viewWidth/stepWidth;
    		if(scrollOffset/stepWidth<=curPosition){
    			firstIndex=curPosition-scrollOffset/stepWidth;//after resize,first position   			
    		}else if(scrollOffset/stepWidth>curPosition){//after resize,show curposition
    			firstIndex=0;
    			scrollOffset=curPosition*stepWidth;
    		}   		
    	}  	
    	invalidate();
    }
    
    /**
     * Puts scrollOffset where curPosition lies. In paged mode, a position on the current page
     * keeps the page. A position before it pages back, ending at the position or starting from 0.
     * A position after it makes the page start at the position, or ends the page at the last file.
     */
    private void initData(){
    	if(!normalDraw){
    		if(curPosition>=firstIndex && curPosition<=firstIndex+visibleCount)
    			scrollOffset=(curPosition-firstIndex)*stepWidth;
    		else if(curPosition<firstIndex){
    			if(visibleCount<=curPosition){
    				firstIndex=curPosition-visibleCount;
    				scrollOffset=viewWidth;
    			}
    			else if(visibleCount>curPosition){
    				firstIndex=0;
    				scrollOffset=curPosition*stepWidth;
    			}
    		}
    		else{
    			if((totalCount-curPosition)>=visibleCount){
    				firstIndex=curPosition;
    				scrollOffset=0;
    			}
    			else{
    				
    				firstIndex=totalCount-visibleCount;
    				scrollOffset=(curPosition-firstIndex)*stepWidth;
    			}    			
    		}
    	}else{
    		// A zero or too-small totalCount puts the cursor at the right end, which also avoids
    		// dividing by zero.
    		if(totalCount==0 ||totalCount<curPosition){
    			scrollOffset=viewWidth;
    		}
    		else{
    			scrollOffset=curPosition*viewWidth/totalCount;
    		}
    			
    	}
    }
    
    public void setCurPositon( int value){
    	// On an empty list this gives -1, without the clamp that setInfoList applies.
    	totalCount=infoList.size()-1;
    	this.curPosition = value;
    	initData();
    	invalidate();
    }
    
    public int getCurPosition(){
    	return curPosition;
    }
    
    /**
     * Groups consecutive files that share characters 4-7 of their name, which needs names of at
     * least 8 characters. Each group gets a marker at the x its first index would have. Example:
     * 10 files in groups of 4, 3 and 3 with width 764 give 0, 305 and 534. A group within
     * minSpacing of the last kept label is skipped, but the first group is always kept.
     */
    private void buildMarkers(){	
		char file[]={0,0,0,0,0};
		char tmp[]={0,0,0,0,0};
		boolean isFirst=true;
		int lastX=0;
		if(infoList.size()<=0)
			return;
		int count=0;
		int tmpCount=0;
		for(int i=0;i<infoList.size();i++){
			DownLoadModel model = infoList.get(i);
			if(i==0){
				String filename=model.getFileName();
				file[0]= filename.charAt(4);
				file[1]= filename.charAt(5);
				file[2]='-';
				file[3]= filename.charAt(6);
				file[4]= filename.charAt(7);
				tmpCount++;
			}
			else{
				String filename=model.getFileName();
				tmp[0]= filename.charAt(4);
				tmp[1]= filename.charAt(5);
				tmp[2]='-';
				tmp[3]= filename.charAt(6);
				tmp[4]= filename.charAt(7);
				if(Arrays.equals(tmp, file)){
					tmpCount++;
				}else{
					// The group's start, in proportion to its index in the list; drawing adds
					// leftPadding.
					int x=viewWidth*count/infoList.size();
					if(isFirst){
						String cmpMarker=String.copyValueOf(file);
						addMarker(cmpMarker, x);
						lastX=x;
					}else if(minSpacing<x-lastX){//need limit visible for time label
						String cmpMarker=String.copyValueOf(file);
						addMarker(cmpMarker, x);
						lastX=x;
					}
					// count is the number of files before the group now starting, and file takes
					// that group's text.
					count=count+tmpCount;
					System.arraycopy(tmp,0,file,0,tmp.length);
					tmpCount=1;
					isFirst=false;
				}
			}
		}
		// The last group is always added, moved to lastX+minSpacing if it is too close. With a
		// single group the loop adds nothing and this marker lands at 0.
		int x=count*viewWidth/infoList.size();
		if(!isFirst && minSpacing>(x-lastX))//last time label,need limit visible for time label
			x=lastX+minSpacing;		
		String cmpMarker=String.copyValueOf(file);
		addMarker(cmpMarker, x);
    }
    
    /**
     * Markers use viewWidth as it stands at this call, and the cursor index moves to the last
     * file. scrollOffset is not recomputed here.
     */
    public void setInfoList(ArrayList<DownLoadModel> list){
    	clearMarkers();
    	infoList=list;
    	totalCount=infoList.size()-1;
    	if(totalCount<0)
    		totalCount=0;
    	buildMarkers();
    	curPosition=totalCount;
    	invalidate();
    }
    /**
     * Joins characters 9-10, 11-12 and 13-14 of the file name with ':', which needs names of at
     * least 15 characters. It returns null past the end of the list or for a null entry.
     */
    private String formatTimeLabel(int time) {         
        char filename[]={0,0,0,0,0,0,0,0};
        if(time<infoList.size()){
        	DownLoadModel model = infoList.get(time);
	        if(model==null)
				return null;
			else{
				String name=model.getFileName();
				filename[0]=name.charAt(9);
				filename[1]=name.charAt(10);
				filename[2]=':';
				filename[3]=name.charAt(11);
				filename[4]=name.charAt(12);
				filename[5]=':';
				filename[6]=name.charAt(13);
				filename[7]=name.charAt(14);
			}
        }else
        	return null;
		return String.copyValueOf(filename);
    }   
}
