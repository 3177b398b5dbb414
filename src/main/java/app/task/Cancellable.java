package app.task;

public interface Cancellable {
	// 현재의 테스크를 취소한다.
	public boolean cancel();
}
