package cn.dalridex.safewatch.fragment;

class GoogleElectronicfenceMapFragment$5$1
implements Runnable {
    final GoogleElectronicfenceMapFragment$5 task;

    GoogleElectronicfenceMapFragment$5$1(GoogleElectronicfenceMapFragment$5 task) {
        this.task = task;
    }

    /**
     * clearMap3 also stops the timer, so polling ends after the first non-null response. The
     * device marker and any points drawn meanwhile are drawn again.
     */
    @Override
    public void run() {
        this.task.fragment.clearMap3();
        this.task.fragment.refreshOverlays();
    }
}
