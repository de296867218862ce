package app.hud3;

import android.view.View;

import com.wp.hook.HudService;

import app.state.HudState;

public final class OverlayClickListener implements View.OnClickListener {
    public final HudService service;
    public final int mode;

    public OverlayClickListener(HudService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                HudState state = HudState.INSTANCE;
                state.overlayHidden = !state.overlayHidden;
                state.save(service);
                service.refreshOverlay();
                break;
            }
            default: {
                Object tag = v.getTag();
                if (tag instanceof UserTag && ((UserTag) tag).userId.length() > 0) {
                    service.openUserDetail(((UserTag) tag).userId);
                }
                break;
            }
        }
    }
}
