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
    public QuadDetector(BitMatrix image) throws NotFoundException {
        this(image,10,image.getWidth()/2,image.getHeight()/2);
    }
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
        int x=(heightDetPx/2);
        left=centerX-x;
        right=centerX+x;
        top=centerY-x;
        bottom=centerY+x;
        if(top<0||left<0||bottom>=height||right>=width){
            throw NotFoundException.getNotFoundInstance();
        }
    }
    private boolean hasBlackInRange(int a,int b,int c,boolean isHorizontal){
        if(isHorizontal){
            for (int x=a;x<=b;x++){
                if(matrix.get(x,c)){
                    return true;
                }
            }
        }else {
            for (int x=a;x<=b;x++){
                if(matrix.get(c,x)){
                    return true;
                }
            }
        }
        return false;
    }
    private ResultPoint findBlackAlongLine(float a,float b,float c,float d){
        int count=MathUtils.round(MathUtils.distance(a,b,c,d));
        float xIncrement=(c-a)/count;
        float yIncrement=(d-b)/count;
        for (int x=0;x<count;x++){
            float x1=x;
            int x1_=MathUtils.round(x1*xIncrement+a);
            int y1_=MathUtils.round(x1*yIncrement+b);
            if(matrix.get(x1_,y1_)){
                return new ResultPoint(x1_,y1_);
            }
        }
        return null;
    }
    public ResultPoint[] detect() throws NotFoundException {
        boolean invalid=false;
        int a=left;
        int b=right;
        int c=top;
        int d=bottom;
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
            boolean stop=true;
            while ((stop||!seenRight)&&b<width){
                stop=hasBlackInRange(c,d,b,false);
                if(stop){
                    b++;
                    //A black bit found on the right extend.
                    seenRight=true;
                    expanded=true;
                }else {
                    if(!seenRight){
                        //Move b forward a pixel to find the right border.
                        b++;
                    }
                }
            }
            if(b>=width){
                invalid=true;
                break;
            }
            //下移
            stop=true;
            while ((stop||!seenBottom)&&d<height){
                stop=hasBlackInRange(a,b,d,true);
                if(stop){
                    //A black bit found on the bottom extend.
                    d++;
                    seenBottom=true;
                    expanded=true;
                }else {
                    if(!seenBottom){
                        //Move d forward a pixel to find the bottom border'
                        d++;
                    }
                }
            }
            if(d>=height){
                invalid=true;
                break;
            }
            //左移
            stop=true;
            while ((stop||!seenLeft)&&a>=0){
                stop=hasBlackInRange(c,d,a,false);
                if(stop){
                    //A black bit found on the left extend.
                    a--;
                    seenLeft=true;
                    expanded=true;
                }else {
                    if(!seenLeft){
                        //Move a forward a pixel to find left border.
                        a--;
                    }
                }
            }
            if(a<0){
                invalid=true;
                break;
            }
            //上移
            stop=true;
            while ((stop||!seenTop)&&c>=0){
                stop=hasBlackInRange(a,b,c,true);
                if(stop){
                    //A black bit found on the top extent,expand
                    c--;
                    expanded=true;
                    seenTop=true;
                }else {
                    if(!seenTop){
                        // Move c forward a pixel to find top border
                        c--;
                    }
                }
            }
            if(c<0){
                invalid=true;
                break;
            }
            if(expanded){
                //A black bit was found on a border in this pass
                ok=true;
            }
        }
        if(!invalid&&ok){
            //We didn't run outside of the bounds of the image
            int diff=b-a;
            ResultPoint brP=null;
            //left_bottom
            for (int i=1;brP==null&&i<diff;i++){
                brP=findBlackAlongLine(a,d-i,a+i,d);
            }
            if(brP==null){
                throw NotFoundException.getNotFoundInstance();
            }
            //left_top
            ResultPoint blP=null;
            for (int i=1;blP==null&&i<diff;i++){
                blP=findBlackAlongLine(a,c+i,a+i,c);
            }
            //right_top
            if(blP==null){
                throw NotFoundException.getNotFoundInstance();
            }
            ResultPoint trP=null;
            for(int i=1;trP==null&&i<diff;i++){
                trP=findBlackAlongLine(b,c+i,b-i,c);
            }
            if(trP==null){
                throw NotFoundException.getNotFoundInstance();
            }
            //right_down
            ResultPoint tlP=null;
            for(int i=1;tlP==null&&i<diff;i++){
                tlP=findBlackAlongLine(b,d-i,b-i,d);
            }
            if(tlP==null){
                throw NotFoundException.getNotFoundInstance();
            }
            return expandCorners(tlP,brP,trP,blP);
        }
        throw NotFoundException.getNotFoundInstance();
    }
}
