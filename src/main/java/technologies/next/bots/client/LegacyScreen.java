package technologies.next.bots.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Bridge from the event-based {@link Screen} API to legacy-style hooks.
 *
 * The extract* entry points wrap the {@link GuiGraphicsExtractor} in a {@link GuiGraphics} and call
 * {@link #render(GuiGraphics,int,int,float)} / {@link #renderBackground(GuiGraphics,int,int,float)}.
 * The event-based input callbacks store the event, then call the primitive-argument hooks
 * ({@code mouseClicked(double,double,int)}, {@code mouseDragged(double,double,int,double,double)},
 * {@code mouseReleased(double,double,int)}, {@code keyPressed(int,int,int)}); their defaults pass the
 * stored event on to {@code super}, so the parent's input handling still runs. Subclasses override
 * the legacy hooks.
 */
public abstract class LegacyScreen extends Screen {
	/**
	 * Only the latest events are kept. The legacy hooks' defaults forward them to super, so those
	 * defaults ignore their own coordinate arguments.
	 */
	private MouseButtonEvent mouseEvent;
	private boolean doubleClicked;
	private KeyEvent keyEvent;

	protected LegacyScreen(Component title) {
		super(title);
	}

	/** Legacy draw hook; receives the {@link GuiGraphics} wrapper built in {@link #extractRenderState}. */
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// This must call super. Calling this class's extractRenderState would wrap the extractor
		// again and recurse back into render.
		super.extractRenderState(graphics.raw(), mouseX, mouseY, partialTick);
	}

	/** Legacy background hook; receives the {@link GuiGraphics} wrapper built in {@link #extractBackground}. */
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// This calls super for the same reason as render: the override would loop back here.
		super.extractBackground(graphics.raw(), mouseX, mouseY, partialTick);
	}

	// The extract* entry points wrap the extractor in a GuiGraphics and call the legacy hooks.
	@Override
	public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
		render(new GuiGraphics(extractor), mouseX, mouseY, partialTick);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
		renderBackground(new GuiGraphics(extractor), mouseX, mouseY, partialTick);
	}

	/** Legacy click hook. Default passes the stored event and double-click flag to super. */
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Before the first mouse event, this returns false without calling super.
		return mouseEvent != null && super.mouseClicked(mouseEvent, doubleClicked);
	}

	/** Legacy drag hook. Default passes the stored event to super. */
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// The stored event is forwarded, but dragX and dragY come from the arguments.
		return mouseEvent != null && super.mouseDragged(mouseEvent, dragX, dragY);
	}

	/** Legacy release hook. Default passes the stored event to super. */
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		return mouseEvent != null && super.mouseReleased(mouseEvent);
	}

	/** Legacy key hook. Default passes the stored event to super. */
	public boolean keyPressed(int key, int scancode, int modifiers) {
		return keyEvent != null && super.keyPressed(keyEvent);
	}

	// Event-based callbacks: store the event, then call the legacy hook with the unpacked values.
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		mouseEvent = event;
		doubleClicked = doubleClick;
		// The fields are set before calling the hook so that its default forwards this event.
		return mouseClicked(event.x(), event.y(), event.button());
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		mouseEvent = event;
		return mouseDragged(event.x(), event.y(), event.button(), dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		mouseEvent = event;
		return mouseReleased(event.x(), event.y(), event.button());
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// The event is stored first so the legacy hook's default can forward it to super.
		keyEvent = event;
		// The scan code is not passed on; the legacy hook receives 0.
		return keyPressed(event.key(), 0, event.modifiers());
	}
}
