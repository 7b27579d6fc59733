/*
 * Mutable holder of int counters passed between callers: a general count, a first task row, four
 * report review progress counts and five task filling progress counts. It has only plain getters
 * and setters, with no checks or derived values, so callers do all the counting.
 */
package kd.fi.bcm.formplugin.util;

public class Counter {
	private int num;
	/**
	 * Starts at -1, which tells callers that no row has been set yet.
	 */
	private int firstTaskRow = -1;
	//报表审核进度相关count
	private  int reportDone = 0;
	private  int reportHasOverdue = 0;
	private  int reportComingOverdue = 0;
	private  int reportUnOverdue = 0;
	//填报任务进度相关count
	private  int taskDone = 0;
	private  int taskUndone = 0;
	private  int taskHasOverdue = 0;
	private  int taskComingOverdue = 0;
	private  int taskUnOverdue = 0;


	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getFirstTaskRow() {
		return firstTaskRow;
	}

	public void setFirstTaskRow(int firstTaskRow) {
		this.firstTaskRow = firstTaskRow;
	}

	public int getReportDone() {
		return reportDone;
	}

	public void setReportDone(int reportDone) {
		this.reportDone = reportDone;
	}

	public int getReportHasOverdue() {
		return reportHasOverdue;
	}

	public void setReportHasOverdue(int reportHasOverdue) {
		this.reportHasOverdue = reportHasOverdue;
	}

	public int getReportComingOverdue() {
		return reportComingOverdue;
	}

	public void setReportComingOverdue(int reportComingOverdue) {
		this.reportComingOverdue = reportComingOverdue;
	}

	public int getReportUnOverdue() {
		return reportUnOverdue;
	}

	public void setReportUnOverdue(int reportUnOverdue) {
		this.reportUnOverdue = reportUnOverdue;
	}

	public int getTaskDone() {
		return taskDone;
	}

	public void setTaskDone(int taskDone) {
		this.taskDone = taskDone;
	}

	public int getTaskUndone() {
		return taskUndone;
	}

	public void setTaskUndone(int taskUndone) {
		this.taskUndone = taskUndone;
	}

	public int getTaskHasOverdue() {
		return taskHasOverdue;
	}

	public void setTaskHasOverdue(int taskHasOverdue) {
		this.taskHasOverdue = taskHasOverdue;
	}

	public int getTaskComingOverdue() {
		return taskComingOverdue;
	}

	public void setTaskComingOverdue(int taskComingOverdue) {
		this.taskComingOverdue = taskComingOverdue;
	}

	public int getTaskUnOverdue() {
		return taskUnOverdue;
	}

	public void setTaskUnOverdue(int taskUnOverdue) {
		this.taskUnOverdue = taskUnOverdue;
	}
}
