/*
 * Finds the four corners of a dark region in a binary image, starting from a small square around a
 * center point. detect grows the square one side at a time (right, bottom, left, top) while the
 * pixel line on that side still holds black. It repeats these passes until one grows nothing, and
 * fails if any side reaches the image edge. It then searches inward from each corner of the final
 * box, along diagonal lines of growing length, for the first black pixel. expandCorners shifts
 * each hit by one pixel and returns them as top-left, bottom-left, top-right, bottom-right.
 */
package app.scan;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

final public class QuadDetector {
    private final int top;
    private final int bottom;
    private final int left;
    private final int right;
    private final BitMatrix matrix;
    private final int height;
    private final int width;
    /**
     * Starts from a 10-pixel square at the image center; a 100 by 80 image gives left 45, right
     * 55, top 35 and bottom 45.
     */
    public QuadDetector(BitMatrix image) throws NotFoundException {
        this(image,10,image.getWidth()/2,image.getHeight()/2);
    }
    /**
     * The direction each corner moves depends on whether the bottom-right hit lies in the left
     * half of the image. With width 100, br_x 40 takes the first branch, so a top-left hit at (30,
     * 20) becomes (29, 21).
     */
    private ResultPoint[] expandCorners(ResultPoint brP, ResultPoint blP, ResultPoint trP, ResultPoint tlP) {
        float br_x=brP.getX();
        float br_y=brP.getY();
        float bl_x=blP.getX();
        float bl_y=blP.getY();
        float tr_x=trP.getX();
        float tr_y=trP.getY();
        float tl_x=tlP.getX();
        float tl_y=tlP.getY();
        ResultPoint[] resultPoints;
        if(br_x<((float)width)/2) {
            //左侧
            resultPoints=new ResultPoint[4];
            resultPoints[0]=new ResultPoint(tl_x-1,tl_y+1); //tl小
            resultPoints[1]=new ResultPoint(bl_x+1,bl_y+1); //bl大
            resultPoints[2]=new ResultPoint(tr_x-1,tr_y-1); //tr小
            resultPoints[3]=new ResultPoint(br_x+1,br_y-1); //br大
        }else {
            //右侧
            resultPoints=new ResultPoint[4];
            resultPoints[0]=new ResultPoint(tl_x+1,tl_y+1); //tl大
            resultPoints[1]=new ResultPoint(bl_x+1,bl_y-1); //bl小
            resultPoints[2]=new ResultPoint(tr_x-1,tr_y+1); //tr大
            resultPoints[3]=new ResultPoint(br_x-1,br_y-1); //br小
        }
        return resultPoints;
    }
    public QuadDetector(BitMatrix image, int heightDetPx, int centerX, int centerY) throws NotFoundException {
        matrix = image;
        height = matrix.getHeight();
        width = matrix.getWidth();
        // Both ends are inclusive, so each side spans heightDetPx plus one pixels. Integer
        // division drops a pixel from odd sizes, so 11 gives the same box as 10.
        int x=(heightDetPx/2);
        left=centerX-x;
        right=centerX+x;
        top=centerY-x;
        bottom=centerY+x;
        // Rejects a start square with any edge outside the image, so the first scans in detect
        // start on valid rows and columns.
        if(top<0||left<0||bottom>=height||right>=width){
            throw NotFoundException.getNotFoundInstance();
        }
    }
    /**
     * Scans from..to inclusive: when isHorizontal is true it walks x along row fixed, otherwise y
     * along column fixed, and it returns at the first black bit.
     */
    private boolean hasBlackInRange(int from,int to,int fixed,boolean isHorizontal){
        if(isHorizontal){
            for (int x=from;x<=to;x++){
                if(matrix.get(x,fixed)){
                    return true;
                }
            }
        }else {
            for (int x=from;x<=to;x++){
                if(matrix.get(fixed,x)){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Samples count points from (fromX, fromY) toward (toX, toY), where count is the rounded
     * length, and never samples the end point itself. For a diagonal with i = 3 the length is
     * about 4.24, so 4 samples step 0.75 on each axis. Returns null if none is black.
     */
    private ResultPoint findBlackAlongLine(float fromX,float fromY,float toX,float toY){
        int count=MathUtils.round(MathUtils.distance(fromX,fromY,toX,toY));
        float xIncrement=(toX-fromX)/count;
        float yIncrement=(toY-fromY)/count;
        for (int x=0;x<count;x++){
            float x1=x;
            int pointX=MathUtils.round(x1*xIncrement+fromX);
            int pointY=MathUtils.round(x1*yIncrement+fromY);
            if(matrix.get(pointX,pointY)){
                return new ResultPoint(pointX,pointY);
            }
        }
        return null;
    }
    public ResultPoint[] detect() throws NotFoundException {
        boolean invalid=false;
        int boxLeft=left;
        int boxRight=right;
        int boxTop=top;
        int boxBottom=bottom;
        boolean expanded=true;
        boolean seenTop=false;
        boolean seenRight=false;
        boolean seenBottom=false;
        boolean seenLeft=false;
        boolean ok=false;
        //Loop until no side expands any more or the box leaves the image.


        while (expanded) {
            expanded=false;
            //右移
            boolean foundBlack=true;
            // Until the first black column is seen, the side keeps moving through white columns.
            // After that it stops at the first column with no black, which becomes the box edge.
            while ((foundBlack||!seenRight)&&boxRight<width){
                foundBlack=hasBlackInRange(boxTop,boxBottom,boxRight,false);
                if(foundBlack){
                    boxRight++;
                    //A black bit found on the right extend.
                    seenRight=true;
                    expanded=true;
                }else {
                    if(!seenRight){
                        //Move boxRight forward a pixel to find the right border.
                        boxRight++;
                    }
                }
            }
            // Reaching the image edge means this side found no column free of black, so the whole
            // detection fails.
            if(boxRight>=width){
                invalid=true;
                break;
            }
            //下移
            foundBlack=true;
            while ((foundBlack||!seenBottom)&&boxBottom<height){
                foundBlack=hasBlackInRange(boxLeft,boxRight,boxBottom,true);
                if(foundBlack){
                    //A black bit found on the bottom extend.
                    boxBottom++;
                    seenBottom=true;
                    expanded=true;
                }else {
                    if(!seenBottom){
                        //Move boxBottom forward a pixel to find the bottom border'
                        boxBottom++;
                    }
                }
            }
            if(boxBottom>=height){
                invalid=true;
                break;
            }
            //左移
            foundBlack=true;
            // Left and top use >= 0 because they move toward index 0, while right and bottom stop
            // at width and height.
            while ((foundBlack||!seenLeft)&&boxLeft>=0){
                foundBlack=hasBlackInRange(boxTop,boxBottom,boxLeft,false);
                if(foundBlack){
                    //A black bit found on the left extend.
                    boxLeft--;
                    seenLeft=true;
                    expanded=true;
                }else {
                    if(!seenLeft){
                        //Move boxLeft forward a pixel to find left border.
                        boxLeft--;
                    }
                }
            }
            if(boxLeft<0){
                invalid=true;
                break;
            }
            //上移
            foundBlack=true;
            while ((foundBlack||!seenTop)&&boxTop>=0){
                foundBlack=hasBlackInRange(boxLeft,boxRight,boxTop,true);
                if(foundBlack){
                    //A black bit found on the top extent,expand
                    boxTop--;
                    expanded=true;
                    seenTop=true;
                }else {
                    if(!seenTop){
                        // Move boxTop forward a pixel to find top border
                        boxTop--;
                    }
                }
            }
            if(boxTop<0){
                invalid=true;
                break;
            }
            // ok records that at least one pass grew the box. The loop only ends when a pass grows
            // nothing or a side leaves the image.
            if(expanded){
                //A black bit was found on a border in this pass
                ok=true;
            }
        }
        if(!invalid&&ok){
            //We didn't run outside of the bounds of the image
            int diff=boxRight-boxLeft;
            ResultPoint blP=null;
            //left_bottom
            for (int i=1;blP==null&&i<diff;i++){
                // Each try runs from i pixels above the bottom-left corner to i pixels right of
                // it, so the search sweeps inward from the corner. Because i starts at 1, every
                // line is at least one sample long.
                blP=findBlackAlongLine(boxLeft,boxBottom-i,boxLeft+i,boxBottom);
            }
            if(blP==null){
                throw NotFoundException.getNotFoundInstance();
            }
            //left_top
            ResultPoint tlP=null;
            for (int i=1;tlP==null&&i<diff;i++){
                tlP=findBlackAlongLine(boxLeft,boxTop+i,boxLeft+i,boxTop);
            }
            //right_top
            if(tlP==null){
                throw NotFoundException.getNotFoundInstance();
            }
            ResultPoint trP=null;
            for(int i=1;trP==null&&i<diff;i++){
                trP=findBlackAlongLine(boxRight,boxTop+i,boxRight-i,boxTop);
            }
            if(trP==null){
                throw NotFoundException.getNotFoundInstance();
            }
            //right_down
            ResultPoint brP=null;
            for(int i=1;brP==null&&i<diff;i++){
                brP=findBlackAlongLine(boxRight,boxBottom-i,boxRight-i,boxBottom);
            }
            if(brP==null){
                throw NotFoundException.getNotFoundInstance();
            }
            // The hits are passed in as br, bl, tr, tl, but the array comes back in the order tl,
            // bl, tr, br.
            return expandCorners(brP,blP,trP,tlP);
        }
        throw NotFoundException.getNotFoundInstance();
    }
}
